/*
 * Draws the OK button of the PDF dialog. Pressing it clears the flag that CreateOrderButtonContent
 * sets after a successful PDF build, which closes the dialog.
 */
package com.example.sb

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PdfDialogButtonContent(private val showPdfDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() = Button(
        onClick = { showPdfDialog.value = false },
        content = { Text("OK") }
    )
}
