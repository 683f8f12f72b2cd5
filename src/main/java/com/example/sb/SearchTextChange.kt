/*
 * Value-change callback that writes each new string straight into the shared search state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class SearchTextChange(
    private val searchText: MutableState<String>
): (String)->Unit {
    override fun invoke(it: String) {
        searchText.value = it
    }
}
