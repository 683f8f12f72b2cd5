/*
 * Callback that takes the chosen client, stores it in shared state and closes the client picker.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

class ClientSelectedHandler(
    private val selectedClient: MutableState<Client>,
    private val showClientSelection: MutableState<Boolean>
) : (Client) -> Unit {
    override fun invoke(client: Client) {
        selectedClient.value = client
        showClientSelection.value = false
    }
}
