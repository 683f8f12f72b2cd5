/*
 * Immutable order record: header details, an optional client, line items and a stored total.
 */
package com.example.sb

import java.math.BigDecimal

data class Order(
    val invoiceNumber: String,
    val date: String,
    val companyName: String,
    val agentName: String,
    val client: Client?,
    val items: List<OrderItem>,
    val totalPrice: BigDecimal
)
