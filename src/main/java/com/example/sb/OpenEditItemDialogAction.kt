/*
 * Callable that opens the edit dialog for the item at one fixed list index.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

internal class OpenEditItemDialogAction(
    private val index: Int,
    private val editedItemIndexDelegate: MutableState<Int>,
    private val showEditItemDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The save action later replaces the order item at this stored index.
        writeEditedItemIndex(editedItemIndexDelegate, index)
        writeShowEditItemDialog(showEditItemDialogDelegate, true)
    }
}
