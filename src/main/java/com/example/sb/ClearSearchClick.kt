/*
 * Click handler that empties the shared search text, then hides the software keyboard when a
 * controller was supplied.
 */
package com.example.sb

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

class ClearSearchClick(
    private val keyboardController: SoftwareKeyboardController?,
    private val searchText: MutableState<String>
): () -> Unit {
    override fun invoke() {
        searchText.value = ""
        keyboardController?.hide()
    }
}
