/*
 * Callback that hides the client picker by clearing its shared visibility flag.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class CloseClientSelectionAction(private val showClientSelection: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showClientSelection.value = false
    }
}
