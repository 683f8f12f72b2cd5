/*
 * Draws one saved invoice as a card row, with a clickable summary on the left and delete and share
 * buttons on the right. Being an extension on ColumnScope, it can only be called inside a Column,
 * such as the card that holds it. The whole row and each button get an action object built from
 * its callback and the order, and these are passed straight in as click handlers.
 */
package com.example.sb

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Every callback receives order.fileName, the name that loading and deleting an order take.
 */
@Composable
internal fun ColumnScope.SavedInvoiceCardContent(
    onOrderSelected: (String) -> Unit,
    order: SavedOrder,
    onDeleteOrderRequested: (String) -> Unit,
    onExportOrderRequested: (String) -> Unit
) {
    // SpaceBetween pushes the summary to the start and the buttons to the end. Because clickable
    // comes before padding, the 16dp padding is part of the tap area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = InvoiceSelectedAction(onOrderSelected, order)) // Клік по блоку для відкриття
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Основна інформація про накладну
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The bold invoice number serves as the card heading. Each field goes through a string
            // template, so its own toString decides how it looks.
            Text(
                "Накладна №: ${order.invoiceNumber}",
                fontWeight = FontWeight.Bold
            )
            Text(
                "Дата: ${order.date}",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                "Клієнт: ${order.clientName}",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                "Товарів: ${order.itemsCount}",
                style = MaterialTheme.typography.bodyMedium
            )
            // The total gets no formatting. If totalPrice is a Double, 1250.0 shows as "Сума:
            // 1250.0 грн".
            Text(
                "Сума: ${order.totalPrice} грн",
                fontWeight = FontWeight.SemiBold
            )
        }
        // Блок з кнопками
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Кнопка видалення
            IconButton(
                onClick = DeleteOrderAction(onDeleteOrderRequested, order)
            ) {
                // The error tint marks delete as destructive. The contentDescription gives screen
                // readers a label, since the button shows no text.
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Видалити",
                    tint = MaterialTheme.colorScheme.error
                )
            }

            // Кнопка експорту
            IconButton(
                onClick = ExportOrderAction(onExportOrderRequested, order)
            ) {
                // The primary tint sets sharing apart from the red delete button above it.
                Icon(
                    Icons.Default.Share,
                    contentDescription = "Поділитись",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
