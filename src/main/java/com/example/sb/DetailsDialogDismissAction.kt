/*
 * Closes the details dialog by writing false to its shared visibility state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

internal class DetailsDialogDismissAction(
    private val showDetailsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDetailsDialog.value = false
    }
}
