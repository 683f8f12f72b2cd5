/*
 * Renders the quantity text field bound to the shared quantity string and writes every edit back
 * through QuantityInputChangeAction.
 */
package com.example.sb

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class QuantityInputField(
    private val isQuantityValid: Boolean,
    private val quantityInput: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty field is never flagged, so "" shows no error even when invalid, while "abc"
        // with isQuantityValid false does.
        OutlinedTextField(value = quantityInput.value, onValueChange = remember { QuantityInputChangeAction(quantityInput) }, label = { Text("Cantidad") }, isError = !isQuantityValid && quantityInput.value.isNotEmpty())
    }
}
