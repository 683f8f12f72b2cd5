/*
 * Copies each edited text value into the shared quantity state as it is.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

internal class QuantityInputChangeAction(
    private val quantityInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        quantityInput.value = it
    }
}
