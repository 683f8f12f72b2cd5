/*
 * Callback for one product in the search dialog. It records that product as the one awaiting a
 * quantity, opens the quantity dialog and closes the search dialog.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class ProductSelectedAction(
    private val product: Product,
    private val productToOrderWithQuantity: MutableState<Product?>,
    private val showQuantityDialog: MutableState<Boolean>,
    private val showSearchDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        productToOrderWithQuantity.value = product
        showQuantityDialog.value = true
        showSearchDialog.value = false
    }
}
