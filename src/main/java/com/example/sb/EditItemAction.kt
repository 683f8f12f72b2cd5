/*
 * Prepares the edit dialog for one order item by copying the item and its name, price, weight and
 * box quantity into the dialog's text states, then opening it.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class EditItemAction(
    private val item: OrderItem,
    private val editedItem: MutableState<OrderItem?>,
    private val editedName: MutableState<String>,
    private val editedPrice: MutableState<String>,
    private val editedWeight: MutableState<String>,
    private val editedQuantity: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editedItem.value = item
        editedName.value = item.product.productName
        // A missing price or weight becomes an empty string, so the field shows blank.
        editedPrice.value = item.product.price ?: ""
        editedWeight.value = item.product.weight ?: ""
        editedQuantity.value = item.boxQuantity.toString()
        // Set last, so every field is filled before the dialog appears.
        showEditDialog.value = true
    }
}
