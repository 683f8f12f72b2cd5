/*
 * Shows a modal editor for one order that works on a local copy and hands it back through
 * onOrderUpdated only when Save is pressed. Every edit (company, agent, discount text, adding,
 * changing or removing items) replaces editedOrder with a new copy, which recomposes the dialog
 * and recomputes the shown total. Two nested dialogs, one for editing the item at editedItemIndex
 * and one for adding a product from a list loaded once at start, are opened by boolean flags and
 * write their result back into editedOrder. The discount text feeds item discounts: an effect
 * pushes it into every item when it changes, and new items parse it directly.
 */
package com.example.sb

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

@Composable
internal fun OrderDetailsDialog(
    order: Order,
    onDismiss: () -> Unit,
    onOrderUpdated: (Order) -> Unit
) {
    // The order parameter is read only when this state is first created; a different order passed
    // in later is ignored while the dialog stays in composition.
    var editedOrder by remember { mutableStateOf(order) }
    var showEditItemDialog by remember { mutableStateOf(false) }
    // Holds -1 while no item is being edited; the edit dialog opens only when this is a valid
    // index into the current items.
    var editedItemIndex by remember { mutableStateOf(-1) }
    var showAddItemDialog by remember { mutableStateOf(false) }
    // Starts empty and is filled once by the loading effect below; the add dialog searches this
    // list.
    val products = remember { mutableStateListOf<Product>() }
    val context = LocalContext.current


    var discountPercentageInput by remember {
        // Seeds the field from the first item's discount, so 10.00 becomes "10"; with no items the
        // field starts as "0".
        mutableStateOf(editedOrder.items.firstOrNull()?.discount?.stripTrailingZeros()?.toPlainString() ?: "0")
    }


    // Applies the entered discount to every item of the order
    LaunchedEffect(discountPercentageInput) {


        // Empty or non-numeric text such as "" or "abc" counts as a zero discount, so partial
        // typing never fails.
        val newDiscount = discountPercentageInput.toBigDecimalOrNull() ?: BigDecimal.ZERO


        // The effect also runs once on entry with the seeded text, so if the items had discounts 5
        // and 10, both become 5 before any typing.
        val updatedItems = editedOrder.items.map { orderItem ->

            orderItem.copy(discount = newDiscount)
        }


        // Writing a new copy changes items, which is the key of the total's remember block, so the
        // total is recomputed.
        editedOrder = editedOrder.copy(items = updatedItems)
    }


    // Keyed on Unit, so the product file is read only once per appearance of this dialog.
    LaunchedEffect(Unit) {
        try {
            val savedProducts = loadProductsFromFile(context)
            products.addAll(savedProducts)
        } catch (e: Exception) {
            // A failed load is only printed, and the product list stays empty, so the add dialog
            // then offers nothing to pick.
            e.printStackTrace()
        }
    }


    // Keyed on the item list, so the sum is recomputed only when an item is added, removed or
    // changed; for example, totals 10.005 and 2 give 12.005, shown as "12.01" with HALF_UP.
    val currentTotalSum = remember(editedOrder.items) {

        // The totals are summed exactly as BigDecimal. The scale is always two digits, so 12 shows
        // as "12.00".
        editedOrder.items.sumOf { it.totalPrice }
            .setScale(2, RoundingMode.HALF_UP)
            .toString()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Деталі накладної: ${editedOrder.invoiceNumber}", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {

                // The client block appears only when the order has a client; its discount is
                // displayed here but is not what this dialog writes into the items.
                editedOrder.client?.let { client ->

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("Клієнт:", fontWeight = FontWeight.Bold)
                        Text(client.name)

                        Text(

                            text = "Знижка: ${client.discount}%"
                        )

                        Divider(modifier = Modifier.padding(vertical = 8.dp))
                    }
                }

                OutlinedTextField(
                    value = editedOrder.companyName,
                    onValueChange = { editedOrder = editedOrder.copy(companyName = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Компанія") }
                )
                OutlinedTextField(
                    value = editedOrder.agentName,
                    onValueChange = { editedOrder = editedOrder.copy(agentName = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Агент") }
                )
                // Each keystroke changes discountPercentageInput, which restarts the effect keyed
                // on it and reapplies the discount to all items.
                OutlinedTextField(
                    value = discountPercentageInput,
                    onValueChange = { discountPercentageInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Знижка (%)") }
                )
                Button(
                    onClick = { showAddItemDialog = true },

                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Додати товар")
                }

                Text("Товари:", fontWeight = FontWeight.Bold)

                // Each card captures its own index, which the change and delete buttons below use
                // to find the item.
                editedOrder.items.forEachIndexed { index, item ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),

                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(item.product.productName, modifier = Modifier.weight(1f))
                            Button(onClick = {
                                editedItemIndex = index
                                showEditItemDialog = true
                            }) {
                                Text("Змінити")
                            }
                            // Removes just the entry at this index; later items shift down by one,
                            // and the edit dialog's index check keeps a stale index from being
                            // used.
                            Button(onClick = {
                                editedOrder = editedOrder.copy(
                                    items = editedOrder.items.filterIndexed { i, _ -> i != index }
                                )
                            }) {
                                Text("Видалити")
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))


                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,

                    verticalAlignment = Alignment.Top
                ) {

                    Text(
                        text = "Загальна сума:",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))

                    Text(
                        text = currentTotalSum, // Відображаємо перераховану суму
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold

                    )
                }
            }
        },

        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),

                horizontalArrangement = Arrangement.SpaceBetween,

                verticalAlignment = Alignment.Top
            ) {

                // Cancel only calls onDismiss, so edits to editedOrder are dropped and never reach
                // onOrderUpdated.
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Text("Скасувати")
                }

                // Save passes the edited copy out but does not close the dialog itself; whether it
                // closes is left to the caller.
                Button(onClick = {
                    onOrderUpdated(editedOrder)
                },) {
                    Text("Зберегти")
                }


            }
        },




        )

    // The index check keeps an out-of-range value, such as -1 or an index past the end after a
    // delete, from opening the dialog.
    if (showEditItemDialog && editedItemIndex in editedOrder.items.indices) {
        val item = editedOrder.items[editedItemIndex]
        // These field states live inside the if-block, so they are discarded when the dialog
        // closes and reseeded from the item on the next open.
        var productName by remember { mutableStateOf(item.product.productName) }
        // A missing price, weight or unit is shown as an empty field, and saving then stores that
        // empty string in place of the missing value.
        var price by remember { mutableStateOf(item.product.price ?: "") }
        var weight by remember { mutableStateOf(item.product.weight ?: "") }
        // The count is edited as text; on save, text that does not parse, such as "abc", keeps the
        // old boxQuantity.
        var quantity by remember { mutableStateOf(item.boxQuantity.toString()) }
        var unit by remember { mutableStateOf(item.product.unit ?: "") }

        AlertDialog(
            onDismissRequest = { showEditItemDialog = false },


            confirmButton = {
                Button(onClick = {
                    val updatedItem = item.copy(
                        product = item.product.copy(
                            productName = productName,
                            price = price,
                            weight = weight,
                            unit = unit
                        ),
                        boxQuantity = quantity.toIntOrNull() ?: item.boxQuantity
                    )
                    editedOrder = editedOrder.copy(
                        items = editedOrder.items.toMutableList().also { it[editedItemIndex] = updatedItem }
                    )
                    showEditItemDialog = false
                }) {
                    Text("Зберегти")
                }
            },
            dismissButton = {
                Button(onClick = { showEditItemDialog = false }) {
                    Text("Скасувати")
                }
            },
            title = { Text("Редагувати товар") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    OutlinedTextField(
                        value = productName,
                        onValueChange = { productName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Назва товару") }
                    )
                    OutlinedTextField(
                        value = price,
                        onValueChange = { price = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ціна") }
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            value = weight,
                            onValueChange = { weight = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Вага") }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        OutlinedTextField(
                            value = unit,
                            onValueChange = { unit = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Одиниця") }
                        )
                    }
                    OutlinedTextField(
                        value = quantity,
                        onValueChange = { quantity = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Кількість") }
                    )

                }
            }
        )

    }

    if (showAddItemDialog) {
        // The query, selection and count are remembered inside the if-block, so each open starts
        // with an empty search, no selection and a count of "1".
        var searchQuery by remember { mutableStateOf("") }
        var selectedProduct by remember { mutableStateOf<Product?>(null) }
        var quantityInput by remember { mutableStateOf("1") } // Поле для введення кількості
        // With an empty query the full product list is shown; otherwise the match is a
        // case-insensitive substring, so "сир" matches "Сир твердий".
        val filteredProducts: List<Product> = remember(searchQuery) {
            if (searchQuery.isEmpty()) {
                products
            } else {
                products.filter {
                    it.productName.contains(searchQuery, ignoreCase = true)
                }
            }
        }

        AlertDialog(
            onDismissRequest = { showAddItemDialog = false },


            confirmButton = {
                Button(
                    onClick = {
                        val product = selectedProduct
                        val quantity = quantityInput.toIntOrNull()
                        if (product != null && quantity != null && quantity > 0) {
                            // The new item takes the discount from the dialog's discount field,
                            // parsed the same way as in the effect, so it matches the items
                            // already updated.
                            val discount = discountPercentageInput.toBigDecimalOrNull() ?: BigDecimal.ZERO
                            val newItem = OrderItem(product, quantity, discount)
                            editedOrder = editedOrder.copy(items = editedOrder.items + newItem)
                            showAddItemDialog = false
                        }
                    },
                    enabled = selectedProduct != null && quantityInput.toIntOrNull() != null && quantityInput.toIntOrNull()!! > 0
                ) {
                    Text("Додати")
                }
            },
            dismissButton = {
                Button(onClick = { showAddItemDialog = false }) {
                    Text("Скасувати")
                }
            },
            title = { Text("Додати товар") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top, // Розміщення елементів зверху
                    horizontalAlignment = Alignment.Start // Вирівнюємо елементи по лівому краю
                ) {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Пошук") }
                    )
                    // The list has a fixed height of 200dp, and any overflow scrolls inside that
                    // space.
                    LazyColumn(modifier = Modifier.height(200.dp)) {
                        items(filteredProducts) { product ->


                            Text(
                                product.productName,
                                modifier = Modifier
                                    .clickable { selectedProduct = product }
                                    .padding(vertical = 4.dp)
                                    .fillMaxWidth()
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp)) // Відступ між списком і полем введення
                    // The count field appears only after a product is picked, matching the
                    // condition that enables Add.
                    if (selectedProduct != null) {





                        OutlinedTextField(

                            value = quantityInput,

                            onValueChange = { quantityInput = it },

                            modifier = Modifier.fillMaxWidth(),

                            label = { Text("Кількість") }
                        )
                    }
                }
            })
    }
}
