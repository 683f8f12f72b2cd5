/*
 * Text-change handler that hands each new quantity string, with no checks here, to the shared
 * quantity state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class QuantityChangeHandler(private val quantityDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        writeQuantity(quantityDelegate, value)
    }
}
