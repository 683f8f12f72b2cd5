/*
 * Callback that hides the search dialog by clearing its shared flag.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class CloseSearchDialogAction(private val showSearchDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSearchDialog.value = false
    }
}
