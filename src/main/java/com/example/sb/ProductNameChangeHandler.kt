/*
 * Text-change handler that hands each new product name, with no checks here, to the shared
 * product-name state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class ProductNameChangeHandler(private val productNameDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        writeProductName(productNameDelegate, value)
    }
}
