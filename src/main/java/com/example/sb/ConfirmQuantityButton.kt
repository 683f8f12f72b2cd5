/*
 * Renders the OK button of the quantity dialog, which stays disabled unless the caller reports the
 * quantity as valid. Pressing it runs an AddQuantityConfirmAction built from the five shared state
 * holders.
 */
package com.example.sb

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConfirmQuantityButton(
    private val isQuantityValid: Boolean,
    private val quantityInput: MutableState<String>,
    private val productToOrderWithQuantity: MutableState<Product?>,
    private val discountPercentage: MutableState<String>,
    private val currentOrderItems: MutableState<List<OrderItem>>,
    private val showQuantityDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember has no keys, so the action is built once and keeps the state holders from the
        // first composition, while enabled is read again on every recomposition.
        Button(onClick = remember { AddQuantityConfirmAction(quantityInputState = quantityInput, selectedProductState = productToOrderWithQuantity, discountPercentageState = discountPercentage, currentOrderItemsState = currentOrderItems, showQuantityDialogState = showQuantityDialog) }, enabled = isQuantityValid) {
            Text("OK")
        }
    }
}
