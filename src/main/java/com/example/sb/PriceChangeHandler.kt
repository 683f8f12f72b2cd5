/*
 * Text-change handler that hands each new price string, with no checks here, to the shared price
 * state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class PriceChangeHandler(private val priceDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        writePrice(priceDelegate, value)
    }
}
