/*
 * Renders the Cancelar button of the quantity dialog; pressing it runs ClearQuantityDialogAction,
 * which hides the dialog, drops the chosen product and empties the quantity text.
 */
package com.example.sb

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DismissQuantityButton(
    private val showQuantityDialog: MutableState<Boolean>,
    private val productToOrderWithQuantity: MutableState<Product?>,
    private val quantityInput: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered without keys, so the same action object and its first state holders are
        // reused on every recomposition.
        Button(onClick = remember { ClearQuantityDialogAction(showQuantityDialog = showQuantityDialog, productToOrderWithQuantity = productToOrderWithQuantity, quantityInput = quantityInput) }) {
            Text("Cancelar")
        }
    }
}
