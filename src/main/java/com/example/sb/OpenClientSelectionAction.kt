/*
 * Click handler that opens client selection by setting its shared visibility flag to true.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class OpenClientSelectionAction(
    private val showClientSelection: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClientSelection.value = true
    }
}
