/*
 * A callable that hides the bulk-selection UI by setting its flag to false.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class HideBulkSelection(private val showBulkSelection: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBulkSelection.value = false
    }
}
