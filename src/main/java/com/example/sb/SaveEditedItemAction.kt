/*
 * Callable that commits the edit dialog's text fields back into the order being edited. It reads
 * the quantity, name, price, weight and unit states and builds copies of the captured item and its
 * product. It then replaces the list entry at the stored edited index. The order state is written
 * before the dialog's visibility is set to false.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class SaveEditedItemAction(
    private val item: OrderItem,
    private val quantityDelegate: MutableState<String>,
    private val productNameDelegate: MutableState<String>,
    private val priceDelegate: MutableState<String>,
    private val weightDelegate: MutableState<String>,
    private val unitDelegate: MutableState<String>,
    private val editedOrderDelegate: MutableState<Order>,
    private val editedItemIndexDelegate: MutableState<Int>,
    private val showEditItemDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Quantity text that is empty or not an integer, such as "abc", keeps the item's current
        // boxQuantity.
        val quantityInt = readQuantity(quantityDelegate).toIntOrNull() ?: item.boxQuantity
        val product = item.product
        // The product name is taken as typed, so an empty name stays an empty string.
        val productNameValue = readProductName(productNameDelegate)
        // Empty price, weight and unit text are stored as null, not as an empty string.
        val priceValue = readPrice(priceDelegate).ifEmpty { null }
        val weightValue = readWeight(weightDelegate).ifEmpty { null }
        val unitValue = readUnit(unitDelegate).ifEmpty { null }

        val updatedProduct = product.copy(
            productName = productNameValue,
            weight = weightValue,
            unit = unitValue,
            price = priceValue
        )

        val updatedItem = item.copy(
            product = updatedProduct,
            boxQuantity = quantityInt
        )

        val updatedItems = readEditedOrder(editedOrderDelegate).items.toMutableList()
        // The stored edited index must be within the list, or the assignment throws.
        updatedItems[readEditedItemIndex(editedItemIndexDelegate)] = updatedItem
        writeEditedOrder(editedOrderDelegate, readEditedOrder(editedOrderDelegate).copy(items = updatedItems))
        // The dialog closes only after the updated order has been written.
        writeShowEditItemDialog(showEditItemDialogDelegate, false)
    }
}
