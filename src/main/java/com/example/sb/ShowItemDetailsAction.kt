/*
 * Opens the details dialog for one order item, storing its product first so the dialog already has
 * content when the visibility flag turns true.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class ShowItemDetailsAction(
    private val item: OrderItem,
    private val selectedProductForDetails: MutableState<Product?>,
    private val showDetailsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedProductForDetails.value = item.product
        showDetailsDialog.value = true
    }
}
