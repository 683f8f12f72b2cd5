/*
 * Callable that hides the edit-item dialog by writing false into its shared visibility state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class CloseEditItemDialogAction(
    private val showEditItemDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        writeShowEditItemDialog(showEditItemDialogDelegate, false)
    }
}
