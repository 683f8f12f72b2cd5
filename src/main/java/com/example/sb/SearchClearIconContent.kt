/*
 * Composable trailing icon that shows a clear button only while the search text is non-empty.
 * Pressing the button runs ClearSearchClick on the same state, which hides the button again.
 */
package com.example.sb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

class SearchClearIconContent(
    private val keyboardController: SoftwareKeyboardController?,
    private val searchText: MutableState<String>
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (searchText.value.isNotEmpty()) {
            // The handler is remembered with only the keyboard controller as its key, so it is
            // rebuilt only when the controller changes. searchText is not part of that key.
            IconButton(
                onClick = remember(keyboardController) { ClearSearchClick(keyboardController,searchText) },
                content = { Icon(Icons.Default.Clear, contentDescription = "Очистить") }
            )
        }
    }
}
