/*
 * Hides the details dialog by setting its shared visibility flag to false.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

internal class DetailsDialogCloseAction(
    private val showDetailsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDetailsDialog.value = false
    }
}
