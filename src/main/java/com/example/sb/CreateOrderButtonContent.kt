/*
 * Draws the button that builds the order PDF. The company, agent, client, items and total are read
 * from shared state at click time. The work runs in the given coroutine scope, with a progress
 * flag raised around it. On success it opens the PDF dialog; any exception's message goes into the
 * error state.
 */
package com.example.sb

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CreateOrderButtonContent(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val showProgress: MutableState<Boolean>,
    private val companyName: MutableState<String>,
    private val agentName: MutableState<String>,
    private val selectedClient: MutableState<Client>,
    private val currentOrderItems: MutableState<List<OrderItem>>,
    private val totalOrderSum: State<String>,
    private val errorMessage: MutableState<String>,
    private val showPdfDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The finally block lowers the progress flag on both success and failure, so an exception
        // does not leave the progress indicator showing.
        Button(
            onClick = { coroutineScope.launch { showProgress.value = true; try { createOrderPdf(context, companyName.value, agentName.value, selectedClient.value, currentOrderItems.value, totalOrderSum.value); showPdfDialog.value = true } catch (e: Exception) { errorMessage.value = e.message.toString() } finally { showProgress.value = false } } },
            content = { Text("Create order") }
        )
    }
}
