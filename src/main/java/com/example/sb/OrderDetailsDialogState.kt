/*
 * Holds no state of its own: each helper reads or replaces the value of a Compose MutableState
 * supplied by its caller, for an order details dialog's edited order, sub-dialog visibility flags,
 * edited item index, selected product and text inputs. Because every read and write goes through
 * the holder's value, Compose tracks readers during composition and recomposes them after a write.
 * Text inputs stay raw strings here; no helper parses, trims or validates them.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

// Helpers that read and write the Compose state values used by the order details dialog.

internal fun readEditedOrder(editedOrder: MutableState<Order>): Order = editedOrder.value

/**
 * Replaces the whole Order in one assignment; if the holder uses Compose's default structural
 * policy, writing an Order equal to the current one does not trigger recomposition.
 */
internal fun writeEditedOrder(editedOrder: MutableState<Order>, value: Order) {
    editedOrder.value = value
}

private fun readShowEditItemDialog(showEditItemDialog: MutableState<Boolean>): Boolean =
    showEditItemDialog.value

internal fun writeShowEditItemDialog(showEditItemDialog: MutableState<Boolean>, value: Boolean) {
    showEditItemDialog.value = value
}

internal fun readEditedItemIndex(editedItemIndex: MutableState<Int>): Int = editedItemIndex.value

/**
 * Stores the index exactly as given with no bounds check, so keeping it within the order's items
 * is up to callers.
 */
internal fun writeEditedItemIndex(editedItemIndex: MutableState<Int>, value: Int) {
    editedItemIndex.value = value
}

private fun readShowAddItemDialog(showAddItemDialog: MutableState<Boolean>): Boolean =
    showAddItemDialog.value

internal fun writeShowAddItemDialog(showAddItemDialog: MutableState<Boolean>, value: Boolean) {
    showAddItemDialog.value = value
}

internal fun readDiscountPercentageInput(discountPercentageInput: MutableState<String>): String =
    discountPercentageInput.value

/**
 * The text is kept exactly as typed, so an empty string or "12.5" is stored unchanged and
 * conversion happens elsewhere.
 */
internal fun writeDiscountPercentageInput(discountPercentageInput: MutableState<String>, value: String) {
    discountPercentageInput.value = value
}

internal fun readProductName(productName: MutableState<String>): String = productName.value

internal fun writeProductName(productName: MutableState<String>, value: String) {
    productName.value = value
}

internal fun readPrice(price: MutableState<String>): String = price.value

internal fun writePrice(price: MutableState<String>, value: String) {
    price.value = value
}

internal fun readWeight(weight: MutableState<String>): String = weight.value

internal fun writeWeight(weight: MutableState<String>, value: String) {
    weight.value = value
}

internal fun readQuantity(quantity: MutableState<String>): String = quantity.value

internal fun writeQuantity(quantity: MutableState<String>, value: String) {
    quantity.value = value
}

internal fun readUnit(unit: MutableState<String>): String = unit.value

internal fun writeUnit(unit: MutableState<String>, value: String) {
    unit.value = value
}

private fun readSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

internal fun writeSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

internal fun readSelectedProduct(selectedProduct: MutableState<Product?>): Product? = selectedProduct.value

/**
 * Null is accepted and stored as is, which clears the selection.
 */
internal fun writeSelectedProduct(selectedProduct: MutableState<Product?>, value: Product?) {
    selectedProduct.value = value
}

internal fun readQuantityInput(quantityInput: MutableState<String>): String = quantityInput.value

internal fun writeQuantityInput(quantityInput: MutableState<String>, value: String) {
    quantityInput.value = value
}
