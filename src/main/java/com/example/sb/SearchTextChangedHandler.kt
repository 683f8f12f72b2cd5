/*
 * Text-change callback that copies each new search string into shared state.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class SearchTextChangedHandler(private val searchText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        searchText.value = it
    }
}
