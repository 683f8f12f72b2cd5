/*
 * Builds an order from the current screen state inside a coroutine on the given scope, saves it as
 * a JSON file, then creates a PDF and opens it. The instance is a callable with no arguments, so
 * it can be passed straight in as a click handler. Each call starts a new launch.
 */
package com.example.sb

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchSaveOrder(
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
): () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            try {
                showProgress.value = true
                val currentDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(
                    Date()
                )
                // The invoice number also names the JSON file, so invoice 42 gives order_42.json.
                val invoiceNumber = generateInvoiceNumber(context)

                // The total arrives as text. A non-numeric string makes BigDecimal throw, and the
                // catch below turns that into an error message.
                val order = Order(
                    invoiceNumber = invoiceNumber,
                    date = currentDate,
                    companyName = companyName.value,
                    agentName = agentName.value,
                    client = selectedClient.value,
                    items = currentOrderItems.value,
                    totalPrice = BigDecimal(totalOrderSum.value)
                )

                val jsonFileName = "order_${order.invoiceNumber}.json"
                saveOrderToJson(context, order, jsonFileName)

                createPdfAndOpen(context, order)

            } catch (e: Exception) {
                errorMessage.value = "Помилка при створенні PDF: ${e.message}"
            } finally {
                // Runs after success and failure alike, so the spinner and the PDF dialog are
                // dismissed either way.
                showProgress.value = false
                showPdfDialog.value = false
            }
        }
    }
}
