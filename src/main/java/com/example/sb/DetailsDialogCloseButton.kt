/*
 * Renders the Cerrar button of the details dialog; pressing it hides the dialog by setting the
 * shared visibility flag to false.
 */
package com.example.sb

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DetailsDialogCloseButton(
    private val showDetailsDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered without keys, so one action object is reused across recompositions.
        Button(onClick = remember { DetailsDialogDismissAction(showDetailsDialog) }) {
            Text("Cerrar")
        }
    }
}
