/*
 * Callable that passes a saved order's file name to the order-selected callback.
 */
package com.example.sb

internal class InvoiceSelectedAction(
    private val onOrderSelected: (String) -> Unit,
    private val order: SavedOrder
) : () -> Unit {
    override fun invoke() {
        onOrderSelected(order.fileName)
    }
}
