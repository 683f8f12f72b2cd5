/*
 * Text-change handler that hands each new unit string, with no checks here, to the shared unit
 * state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class UnitChangeHandler(private val unitDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        writeUnit(unitDelegate, value)
    }
}
