/*
 * Callable that removes the item at one fixed index from the order being edited, then writes back
 * a copied order.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

internal class RemoveItemAction(
    private val index: Int,
    private val editedOrderDelegate: MutableState<Order>
) : () -> Unit {
    override fun invoke() {
        val updatedItems = readEditedOrder(editedOrderDelegate).items.toMutableList()
        // The index must still be within the list, or removeAt throws IndexOutOfBoundsException.
        updatedItems.removeAt(index)
        writeEditedOrder(editedOrderDelegate, readEditedOrder(editedOrderDelegate).copy(items = updatedItems))
    }
}
