/*
 * Click handler that opens the search dialog by setting its shared visibility flag to true.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class OpenSearchDialogAction(
    private val showSearchDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSearchDialog.value = true
    }
}
