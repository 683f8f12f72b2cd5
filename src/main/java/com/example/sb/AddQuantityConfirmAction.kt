package com.example.sb

import androidx.compose.runtime.MutableState
import java.math.BigDecimal

/**
 * The quantity dialog's OK: adds the chosen product with a whole box count above zero and the
 * discount shown at this moment, then closes and clears the dialog.
 */
internal class AddQuantityConfirmAction(
    private val quantityInputState: MutableState<String>,
    private val selectedProductState: MutableState<Product?>,
    private val discountPercentageState: MutableState<String>,
    private val currentOrderItemsState: MutableState<List<OrderItem>>,
    private val showQuantityDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // An empty, non-numeric, zero or negative count returns before any state changes, so the
        // dialog stays open with its text.
        val boxQuantity = quantityInputState.value.toIntOrNull()?.takeIf { it > 0 } ?: return
        val product = selectedProductState.value ?: return
        val discount = discountPercentageState.value.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // The item is appended, never merged, so adding the same product twice gives two items.
        currentOrderItemsState.value = currentOrderItemsState.value + OrderItem(product, boxQuantity, discount)
        selectedProductState.value = null
        showQuantityDialogState.value = false
        quantityInputState.value = ""
    }
}
