package com.example.sb

import android.content.Context
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Makes the order's document: numbers the order, saves it as order_<number>.json where the history
 * reads it, then writes and opens its PDF invoice.
 */
fun createOrderPdf(context: Context, companyName: String, agentName: String, client: Client?, items: List<OrderItem>, totalSum: String) {
    // The invoice counter moves forward before anything is written. If a later step throws, that
    // number is used up and the next order gets the one after it.
    val currentDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())
    // totalSum must be plain numeric text like "12.50". "12,50" throws here, after the number is
    // taken.
    val order = Order(generateInvoiceNumber(context), currentDate, companyName, agentName, client, items, BigDecimal(totalSum))
    // The JSON is saved first, so if the PDF step throws, the order is already in the history.
    saveOrderToJson(context, order, "order_${order.invoiceNumber}.json")
    createPdfAndOpen(context, order)
}
