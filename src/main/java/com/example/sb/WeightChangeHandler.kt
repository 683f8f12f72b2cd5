/*
 * Text-change handler that hands each new weight string, with no checks here, to the shared weight
 * state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class WeightChangeHandler(private val weightDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        writeWeight(weightDelegate, value)
    }
}
