/*
 * Resets the quantity dialog: it hides the dialog, clears the chosen product and empties the typed
 * quantity, all in one call.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

internal class ClearQuantityDialogAction(
    private val showQuantityDialog: MutableState<Boolean>,
    private val productToOrderWithQuantity: MutableState<Product?>,
    private val quantityInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showQuantityDialog.value = false
        productToOrderWithQuantity.value = null
        quantityInput.value = ""
    }
}
