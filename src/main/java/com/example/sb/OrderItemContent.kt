/*
 * Renders one order line as a card-like column: product name with edit and delete buttons, an
 * optional base-price and discount row, quantity and discounted price, total price, and optional
 * unit weight. The class holds the item, its position in the order and three shared states. Its
 * composable reads the item, and passes the index and those states to the edit and delete click
 * actions it builds. It never writes the states itself.
 */
package com.example.sb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.RoundingMode

/**
 * The three MutableState fields come from the caller and are shared with other composables, so
 * writes through the click actions reach them too.
 */
class OrderItemContent(
    private val item: OrderItem,
    private val index: Int,
    private val editedItemIndex: MutableState<Int>,
    private val showEditItemDialog: MutableState<Boolean>,
    private val editedOrder: MutableState<Order>
) {

    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 📦 Рядок з назвою товару та іконками
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the name all width left over after the icon row, which keeps the
                // buttons pinned to the right edge.
                Text(
                    text = item.product.productName,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    fontWeight = FontWeight.Medium
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Keyed on index, so the action is rebuilt only when this item's position
                    // changes and otherwise survives recomposition.
                    val onEditClick = remember(index) {
                        OpenEditItemDialogAction(index, editedItemIndex, showEditItemDialog)
                    }

                    IconButton(
                        onClick = onEditClick,
                        content = {
                            Icon(Icons.Default.Edit, contentDescription = null)
                        }
                    )

                    // Receives the same index as the edit action plus the whole order state rather
                    // than the item.
                    val onDeleteClick = remember(index) {
                        RemoveItemAction(index, editedOrder)
                    }

                    IconButton(
                        onClick = onDeleteClick,
                        content = {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    )
                }
            }

            // 💰 Рядок з базовою ціною за од. та знижкою
            val basePrice = item.product.price?.toBigDecimalOrNull()
            // A price string that is missing or not a valid number hides this whole row instead of
            // failing.
            if (basePrice != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Rounds half up to two places, so a price of "12.345" shows as 12.35.
                    Text("Базова ціна за од.: ${
                        basePrice.setScale(2, RoundingMode.HALF_UP)
                    }")
                    // toPlainString keeps stripped values out of exponent form, so a discount of
                    // 10.0 shows as "10" rather than "1E+1".
                    Text("Знижка: ${item.discount.stripTrailingZeros().toPlainString()}%")
                }
            }

            // 🧮 Рядок з кількістю замовленого і ціною з урахуванням знижки
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Кількість: ${item.boxQuantity} шт.")
                Text(
                    "Ціна з урахуванням знижки: ${item.pricePerKgAfterDiscount}"
                )
            }

            // 💸 Загальна ціна товару
            Text(
                text = "Загальна ціна товару: ${item.totalPrice}",
                fontWeight = FontWeight.SemiBold
            )

            // ⚖️ Вага одиниці
            val weight = item.product.weight
            val unit = item.product.unit
            // Weight and unit are shown only as a pair, and the line is skipped if either is null.
            if (weight != null && unit != null) {
                Text("Вага од.: $weight $unit")
            }
        }
    }

}
