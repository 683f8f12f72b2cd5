/*
 * Summary of an order saved under a file name, with its total kept as text.
 */
package com.example.sb

data class SavedOrder(
    val fileName: String,
    val invoiceNumber: String,
    val date: String,
    val companyName: String,
    val clientName: String,
    val itemsCount: Int,
    val totalPrice: String,
)
