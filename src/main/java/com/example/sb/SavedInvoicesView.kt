/*
 * Renders a full-size column with a bold heading above either a centered message, when savedOrders
 * is empty, or a lazily scrolled list with one elevated card per order, forwarding the caller's
 * select, delete and export callbacks to each card; it keeps no state, so it always reflects the
 * list passed in.
 */
package com.example.sb

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lists the saved invoices, or shows an empty-state message when there are none.
@Composable
internal fun SavedInvoicesView(
    savedOrders: List<SavedOrder>,
    onOrderSelected: (String) -> Unit,
    onDeleteOrderRequested: (String) -> Unit,
    onExportOrderRequested: (String) -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Text(
            text = "\u0417\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u0456 \u043d\u0430\u043a\u043b\u0430\u0434\u043d\u0456:",
            modifier = Modifier.padding(bottom = 8.dp),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        // The empty check picks between the two branches, so the card list is never composed with
        // zero items.
        if (savedOrders.isEmpty()) {
            // Filling the remaining space lets the center alignment place the message in the
            // middle of the area below the heading.
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                Text("\u041d\u0435\u043c\u0430\u0454 \u0437\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u0438\u0445 \u043d\u0430\u043a\u043b\u0430\u0434\u043d\u0438\u0445", style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            // Weight 1f gives the list only the height left after the heading, so it scrolls
            // inside that space.
            LazyColumn(Modifier.weight(1f)) {
                // Every row shares one content type, so the list can reuse any scrolled-out card's
                // composition for a new row; no key is given, so rows are identified by position.
                items(savedOrders, contentType = SavedInvoicesContentType) { order ->
                    ElevatedCard(
                        onClick = InvoiceSelectedAction(onOrderSelected, order),
                        modifier = Modifier.padding(vertical = 6.dp),
                        shape = MaterialTheme.shapes.large,
                        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp)
                    ) {
                        // The card body gets the same selection callback as the card's click, plus
                        // the delete and export callbacks, together with this row's order.
                        SavedInvoiceCardContent(onOrderSelected, order, onDeleteOrderRequested, onExportOrderRequested)
                    }
                }
            }
        }
    }
}
