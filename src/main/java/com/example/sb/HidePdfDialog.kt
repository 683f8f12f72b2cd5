/*
 * A callable that closes the PDF dialog by clearing its flag.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class HidePdfDialog(private val showPdfDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPdfDialog.value = false
    }
}
