/*
 * Callable that shows the add-item dialog by writing true into its shared visibility state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class OpenAddItemDialogAction(
    private val showAddItemDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        writeShowAddItemDialog(showAddItemDialogDelegate, true)
    }
}
