/*
 * Callable that passes a saved order's file name to the delete callback.
 */
package com.example.sb

internal class DeleteOrderAction(
    private val onDeleteOrderRequested: (String) -> Unit,
    private val order: SavedOrder
) : () -> Unit {
    override fun invoke() {
        onDeleteOrderRequested(order.fileName)
    }
}
