package com.example.sb

import androidx.compose.runtime.MutableState

/**
 * Accepts an edit only if the whole string is valid, so a rejected keystroke leaves the previous
 * input unchanged.
 */
private class DiscountPercentageInputHandler(
    private val discountPercentageInputDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        // Allow empty string for clearing, "-" for negative numbers, or valid integer string within range
        if (newValue.isEmpty() || (newValue == "-" && newValue.length == 1) || (newValue.startsWith("-") && newValue.drop(1).all { it.isDigit() } && (newValue.drop(1).toIntOrNull()?.let { it in 0..100 } == true)) || (newValue.all { it.isDigit() } && (newValue.toIntOrNull()?.let { it in 0..100 } == true))) {
            // A lone "-" is stored as typed, so callers must not expect a parseable integer.
            writeDiscountPercentageInput(discountPercentageInputDelegate, newValue)
        }
    }
}
