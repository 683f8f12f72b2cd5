/*
 * Draws the Close button of the search dialog. Pressing it clears the same flag that
 * CloseSearchDialogAction clears, which hides the dialog.
 */
package com.example.sb

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SearchDialogButtonContent(private val showSearchDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() = Button(
        onClick = { showSearchDialog.value = false },
        content = { Text("Close") }
    )
}
