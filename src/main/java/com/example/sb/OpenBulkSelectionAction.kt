/*
 * Click handler that opens bulk selection by setting its shared visibility flag to true.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class OpenBulkSelectionAction(
    private val showBulkSelection: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBulkSelection.value = true
    }
}
