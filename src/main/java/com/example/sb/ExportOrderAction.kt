/*
 * Callable that passes a saved order's file name to the export callback.
 */
package com.example.sb

internal class ExportOrderAction(
    private val onExportOrderRequested: (String) -> Unit,
    private val order: SavedOrder
) : () -> Unit {
    override fun invoke() {
        onExportOrderRequested(order.fileName)
    }
}
