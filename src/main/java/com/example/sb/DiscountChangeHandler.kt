/*
 * Filters edits to a discount-percentage text field, writing the new text to shared state only
 * when it passes; any rejected edit leaves the previous text unchanged.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class DiscountChangeHandler(
    private val discountPercentage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        if (newValue.isEmpty() || (newValue == "-" && newValue.length == 1)) {
            discountPercentage.value = newValue
        } else if (newValue.startsWith("-") && newValue.drop(1).all { it.isDigit() }) {
            val value = newValue.drop(1).toIntOrNull()
            if (value == null || value in 0..100) {
                discountPercentage.value = newValue
            }
        } else if (newValue.all { it.isDigit() }) {
            val value = newValue.toIntOrNull()
            if (value != null && value in 0..100) {
                discountPercentage.value = newValue
            }
        }
    }
}
