/*
 * Click handler that opens the PDF dialog by setting its visibility flag.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class OpenPdfDialogAction(
    private val showPdfDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPdfDialog.value = true
    }
}
