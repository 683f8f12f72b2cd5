/*
 * Builds an order on screen and turns it into a document, plus the file, numbering and PDF helpers
 * that the order flow relies on. On first composition AddOrderScreen reads agent and company names
 * and the product catalogue from internal storage. The user then adds items through a
 * search-then-quantity dialog or the bulk selection screen, edits or removes them, and may pick a
 * client whose discount is copied into the discount field. A discount change re-stamps every item,
 * and the running totals are derived from the item list. Confirming the document dialog passes the
 * items and the total string to createOrderPdf off the main thread, then clears the list and the
 * client. The remaining functions load clients, write an Order as JSON, issue sequential invoice
 * numbers from SharedPreferences, and render an Order as an A5 PDF table that is opened through
 * FileProvider.
 */
package com.example.sb

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Composable
fun AddOrderScreen(
    onOrderAdded: (List<OrderItem>) -> Unit,
    onBack: () -> Unit
) {
    // All screen state below is remembered for as long as this composable stays in composition,
    // and every dialog is driven by one of these boolean flags.
    val context = LocalContext.current
    var products by remember { mutableStateOf(listOf<Product>()) }
    var showSearchDialog by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }

    var showQuantityDialog by remember { mutableStateOf(false) }
    var productQuantity by remember { mutableStateOf("") }
    var selectedProductForQuantity by remember { mutableStateOf<Product?>(null) }

    var agentName by remember { mutableStateOf("") }
    var companyName by remember { mutableStateOf("") }
    var showDetailsDialog by remember { mutableStateOf(false) }
    var selectedProductForDetails by remember { mutableStateOf<Product?>(null) }
    var showPdfDialog by remember { mutableStateOf(false) }
    // The discount is kept as raw text and parsed only where it is used, so partial input such as
    // an empty field is allowed while typing. The MutableState holder itself is kept so
    // BulkProductSelectionHandler can read it.
    val discountPercentageState = remember { mutableStateOf("0") }
    var discountPercentage by discountPercentageState
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The holder is kept next to the delegated var so the bulk selection handler can replace the
    // list from outside this function's local variables.
    val orderItemsState = remember { mutableStateOf(listOf<OrderItem>()) }
    var orderItems by orderItemsState
    // Passed as a holder for the same reason, so the bulk handler can close the bulk screen
    // itself.
    val showBulkSelectionScreenState = remember { mutableStateOf(false) }
    var showBulkSelectionScreen by showBulkSelectionScreenState
    var showEditItemDialog by remember { mutableStateOf(false) }
    // Remembers which item the edit dialog was opened for. The confirm step finds it in the list
    // again by equality, not by position.
    var editingItem by remember { mutableStateOf<OrderItem?>(null) }
    var editBoxQuantity by remember { mutableStateOf("") }
    var showClientSelectionDialog by remember { mutableStateOf(false) }
    var selectedClient by remember { mutableStateOf<Client?>(null) }
    var editProductName by remember { mutableStateOf("") }
    var editPricePerKg by remember { mutableStateOf("") }
    var editWeight by remember { mutableStateOf("") }

    // Runs on first composition and again every time the discount text changes, and replaces every
    // item with a copy carrying the new discount. Text that does not parse, such as an empty
    // field, counts as zero, so clearing the field sets all items to 0% until a number is typed
    // again.
    LaunchedEffect(discountPercentage) {
        val newDiscount = discountPercentage.toBigDecimalOrNull() ?: BigDecimal.ZERO
        orderItems = orderItems.map { item ->
            item.copy(discount = newDiscount)
        }
    }

    // Selecting a client writes that client's discount into the text field, which re-triggers the
    // effect above and so applies it to every item already in the order. Clearing the client to
    // null leaves the last discount in place.
    LaunchedEffect(selectedClient) {
        selectedClient?.let { client ->
            discountPercentage = client.discount.toString()
        }
    }


    // Recomputed only when the catalogue or the query changes. An empty query returns the full
    // list, and matching is a case-insensitive substring test on the product name.
    val filteredProducts by remember(products, searchText) {
        derivedStateOf {
            if (searchText.isEmpty()) {
                products
            } else {
                products.filter { it.productName.contains(searchText, ignoreCase = true) }
            }
        }
    }

    val totalOrderSum by remember(orderItems) {
        derivedStateOf {
            // The total is summed exactly as BigDecimal and shown with two places, so items of
            // 10.01 and 2.10 give "12.11". This string is also stored as the order's totalPrice.
            val sum = orderItems.sumOf { it.totalPrice }.setScale(2, RoundingMode.HALF_UP)
            sum.toString()
        }
    }

    // Counts boxes, not distinct products: items of 3 and 2 boxes give 5.
    val totalBoxes by remember(orderItems) {
        derivedStateOf {
            orderItems.sumOf { it.boxQuantity }
        }
    }

    // Keyed on Unit, so the files are read once per entry into composition, on the IO dispatcher.
    // If settings.json is absent the names stay empty strings, not the placeholder names.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            try {
                isLoading = true

                val agentFile = File(context.filesDir, "settings.json")
                if (agentFile.exists()) {
                    val agentJson = agentFile.readText()
                    // Only the settings file is decoded with ignoreUnknownKeys. A missing key falls
                    // back to the placeholder names below.
                    val agentData = Json { ignoreUnknownKeys = true }.decodeFromString<Map<String, String>>(agentJson)
                    agentName = agentData["agentName"] ?: "Unknown Agent"
                    companyName = agentData["companyName"] ?: "Unknown Company"
                }

                val productsFile = File(context.filesDir, "products.json")
                if (productsFile.exists()) {
                    val productsJson = productsFile.readText()
                    // Decoded with the default Json configuration, so an unknown key or malformed
                    // file throws. That lands in the catch below and leaves the product list
                    // empty.
                    products = Json.decodeFromString<List<Product>>(productsJson)
                } else {
                    errorMessage = "Файл products.json не найден."
                }
            } catch (e: Exception) {
                // Any read or decode failure is reported through errorMessage, which the column
                // below shows in the error colour until something else overwrites it.
                errorMessage = "Ошибка загрузки данных: ${e.message}"
            } finally {
                isLoading = false
            }
        }
    }

    // System back is routed to the caller's onBack, which must leave this screen on its own;
    // nothing is saved here.
    BackHandler {
        onBack()
    }

    Scaffold { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.Top) {
                    // Accepts only digits with at most one dot and at most two decimals, such as
                    // "15" or "7.25". Rejected input like "7.255" or "5a" is dropped and the field
                    // keeps its previous value. No upper limit is enforced, so "150" is accepted.
                    OutlinedTextField(
                        value = discountPercentage,
                        onValueChange = { newValue ->
                            if (newValue.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
                                discountPercentage = newValue
                            }
                        },
                        label = { Text("%") },
                        modifier = Modifier
                            .width(100.dp)
                            .padding(end = 8.dp)
                    )
                    // Only opens the confirmation dialog; the PDF is produced when that dialog's
                    // "Да" button is pressed.
                    Button(
                        onClick = { showPdfDialog = true },
                        modifier = Modifier.padding(end = 8.dp)
                    ) {
                        Text("Документ")
                    }
                    // Opens BulkSelectionScreen, which is drawn over the order list inside the
                    // same Box further down.
                    Button(
                        onClick = { showBulkSelectionScreen = true },
                        modifier = Modifier.padding(end = 8.dp)
                    ) {
                        Text("Выбрать")
                    }

                    // Opens the single-product search dialog, which leads on to the quantity
                    // dialog.
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = "Add product",
                        modifier = Modifier
                            .clickable { showSearchDialog = true }
                            .padding(8.dp)
                            .size(32.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                Button(
                    onClick = { showClientSelectionDialog = true },
                    modifier = Modifier.padding(end = 8.dp)
                ) {
                    Text("Выбрать клиента")
                }

                selectedClient?.let { client ->
                    Text(
                        text = "Клієнт: ${client.name} (Знижка: ${client.discount}%)",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
                errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
                // The table header and rows share the weights 5:1:2:2 so columns line up. The
                // header's trailing spacer leaves room for the delete button column in the rows.
                if (orderItems.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = "Відібрано:" + "$totalBoxes ящ.на суму-",
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp
                        )

                        Text(
                            text = totalOrderSum,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Назва",
                            modifier = Modifier.weight(5f),
                            fontSize = 14.sp
                        )
                        Text(
                            text = "Шт",
                            modifier = Modifier.weight(1f),
                            fontSize = 14.sp
                        )
                        Text(
                            text = "Од.",
                            modifier = Modifier.weight(2f),
                            fontSize = 14.sp
                        )
                        Text(
                            text = "Ціна",
                            modifier = Modifier.weight(2f),
                            fontSize = 14.sp
                        )
                        Spacer(modifier = Modifier.width(48.dp))
                    }
                    // weight(1f) makes the list take the height left in the Column, so it scrolls
                    // instead of pushing the header off screen. Items are not given keys, so rows
                    // are tracked by position.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        content = {
                            items(orderItems) { item ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(
                                        text = item.product.productName,
                                        modifier = Modifier
                                            .weight(5f)
                                            .clickable {
                                                // Tapping a product name shows its catalogue
                                                // details. Only the flag is reset when that dialog
                                                // closes, and the product stays set until the next
                                                // tap.
                                                selectedProductForDetails = item.product
                                                showDetailsDialog = true
                                            },
                                        fontSize = 14.sp
                                    )

                                    Text(
                                        text = item.boxQuantity.toString(),
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable {
                                                // Tapping the box count preloads every edit field
                                                // from this item. A missing price or weight becomes
                                                // an empty string, and on confirm that means "keep
                                                // the old value".
                                                editingItem = item
                                                editBoxQuantity = item.boxQuantity.toString()
                                                editProductName = item.product.productName
                                                editPricePerKg = item.product.price ?: ""
                                                editWeight = item.product.weight ?: ""
                                                showEditItemDialog = true
                                            },
                                        fontSize = 14.sp
                                    )

                                    // Null weight or unit prints as blank, so a product with
                                    // neither shows just a space.
                                    Text(
                                        text = "${item.product.weight ?: ""} ${item.product.unit ?: ""}",
                                        modifier = Modifier.weight(2f),
                                        fontSize = 14.sp
                                    )
                                    Text(
                                        text = item.pricePerKgAfterDiscount.toString(),
                                        modifier = Modifier.weight(2f),
                                        fontSize = 14.sp
                                    )
                                    // List minus an element removes only the first element equal
                                    // to it, so of two identical lines one tap removes one.
                                    IconButton(
                                        onClick = {
                                            orderItems = orderItems - item
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Filled.Delete,
                                            contentDescription = "Delete",
                                            tint = MaterialTheme.colorScheme.error
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
                else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Замовлення порожнє.",
                            fontSize = 16.sp
                        )
                    }
                }
            }

            // The bulk screen is drawn inside the same Box after the Column, so it is laid over
            // the order list rather than replacing it.
            if (showBulkSelectionScreen) {
                BulkSelectionScreen(
                    products = products,
                    onDismiss = { showBulkSelectionScreen = false },
                    // Picked products become items stamped with the current discount, the same way
                    // single additions are.
                    onProductsSelected = BulkProductSelectionHandler(discountPercentageState, orderItemsState, showBulkSelectionScreenState)
                )
            }

            if (showClientSelectionDialog) {
                ClientSelectionDialog(
                    onDismiss = { showClientSelectionDialog = false },
                    onClientSelected = { selectedClient = it
                        showClientSelectionDialog = false },
                )
            }

            // searchText is not reset when this dialog closes, so reopening it shows the previous
            // query and its filtered results.
            if (showSearchDialog) {
                AlertDialog(
                    onDismissRequest = { showSearchDialog = false },
                    confirmButton = {
                        Button(onClick = { showSearchDialog = false }) {
                            Text("Закрыть")
                        }
                    },
                    title = { Text("Выберите товар") },
                    text = {
                        Column {
                            OutlinedTextField(
                                value = searchText,
                                onValueChange = { searchText = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Поиск товара") },
                                singleLine = true
                            )

                            Spacer(modifier = Modifier.height(8.dp))

                            LazyColumn {
                                items(filteredProducts) { product ->
                                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                                        Row(modifier = Modifier.fillMaxWidth()) {
                                            Text(
                                                text = product.productName,
                                                modifier = Modifier
                                                    .weight(5f)
                                            )
                                            Text(
                                                text = "( ${product.price} )",
                                                modifier = Modifier
                                                    .weight(2f)
                                                    .padding(end = 8.dp)
                                            )
                                            Icon(
                                                imageVector = Icons.Filled.Add,
                                                contentDescription = "Add product",
                                                modifier = Modifier
                                                    .clickable {
                                                        // Choosing a product hands it to the quantity dialog
                                                        // and closes the search, so only one dialog is
                                                        // visible at a time.
                                                        selectedProductForQuantity = product
                                                        showQuantityDialog = true
                                                        showSearchDialog = false
                                                    }
                                                    .padding(8.dp)
                                                    .size(32.dp),
                                                tint = MaterialTheme.colorScheme.primary
                                            )
                                        }
                                        Spacer(modifier = Modifier.height(4.dp))
                                        Text(
                                            text = if (product.weight != null) "${product.weight} ${product.unit}" else "${product.unit}",
                                            fontSize = 12.sp,
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                            modifier = Modifier.padding(bottom = 4.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                )
            }

            // Valid means the text parses as an Int greater than zero. "", "0" and a ten-digit
            // value above Int.MAX_VALUE such as "9999999999" all fail, which disables OK and marks
            // the field as an error.
            if (showQuantityDialog && selectedProductForQuantity != null) {
                val isQuantityValid = productQuantity.toIntOrNull()?.let { it > 0 } == true
                AlertDialog(
                    onDismissRequest = {
                        showQuantityDialog = false
                        selectedProductForQuantity = null
                        productQuantity = ""
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                if (isQuantityValid) {
                                    // toInt cannot fail here because isQuantityValid was true. The
                                    // discount is read from the current field text at the moment
                                    // of adding, the same way the discount effect applies it.
                                    val boxQuantity = productQuantity.toInt()
                                    val discount = discountPercentage.toBigDecimalOrNull() ?: BigDecimal.ZERO
                                    orderItems = orderItems + OrderItem(
                                        product = selectedProductForQuantity!!,
                                        boxQuantity = boxQuantity,
                                        discount = discount
                                    )
                                    // Clearing the product and quantity makes the next opening
                                    // start from an empty field.
                                    selectedProductForQuantity = null
                                    showQuantityDialog = false
                                    productQuantity = ""
                                }
                            },
                            enabled = isQuantityValid
                        ) {
                            Text("OK")
                        }
                    },
                    dismissButton = {
                        Button(
                            onClick = {
                                showQuantityDialog = false
                                selectedProductForQuantity = null
                                productQuantity = ""
                            }
                        ) {
                            Text("Отмена")
                        }
                    },
                    title = { Text("Добавить в заказ") },
                    text = {
                        Column {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Decrement stops at 1. An empty or unparsable field counts as 0
                                // and is left unchanged.
                                IconButton(
                                    onClick = {
                                        val currentValue = productQuantity.toIntOrNull() ?: 0
                                        if (currentValue > 1) {
                                            productQuantity = (currentValue - 1).toString()
                                        }
                                    },
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Text("-", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                }
                                // Non-digits are stripped and the length capped at ten characters.
                                // A pasted "1 2" becomes "12", and "-3" becomes "3".
                                OutlinedTextField(
                                    value = productQuantity,
                                    onValueChange = { input ->
                                        productQuantity = input
                                            .filter { it.isDigit() }
                                            .take(10)
                                    },
                                    modifier = Modifier
                                        .width(100.dp)
                                        .height(56.dp),
                                    singleLine = true,
                                    isError = !isQuantityValid,
                                    textStyle = TextStyle(
                                        shadow = Shadow(
                                            color = Color.Transparent,
                                            offset = Offset.Infinite,
                                            blurRadius = 1f
                                        )
                                    )
                                )
                                // Increment from an empty field gives "1". Near Int.MAX_VALUE the
                                // addition wraps to a negative number, which then fails
                                // validation.
                                IconButton(
                                    onClick = {
                                        val currentValue = productQuantity.toIntOrNull() ?: 0
                                        productQuantity = (currentValue + 1).toString()
                                    },
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Text("+", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                )
            }

            // The details come from the catalogue product stored in the order item, so edits made
            // through the edit dialog appear here too.
            if (showDetailsDialog && selectedProductForDetails != null) {
                AlertDialog(
                    onDismissRequest = {
                        showDetailsDialog = false
                    },
                    confirmButton = {
                        Button(onClick = {
                            showDetailsDialog = false
                        }) {
                            Text("OK")
                        }
                    },
                    title = { Text("Детали товара") },
                    text = {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = "Название: ${selectedProductForDetails!!.productName}",
                                fontSize = 16.sp,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                            Text(
                                text = "В коробке: ${selectedProductForDetails!!.weight} ${selectedProductForDetails!!.unit}",
                                fontSize = 16.sp,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                            Text(
                                text = "Цена за кг: ${selectedProductForDetails!!.price} грн",
                                fontSize = 16.sp,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                )
            }

            if (showEditItemDialog && editingItem != null) {
                // Same rule as the quantity dialog: only a positive Int enables OK.
                val isQuantityValid = editBoxQuantity.toIntOrNull()?.let { it > 0 } == true
                AlertDialog(
                    onDismissRequest = {
                        showEditItemDialog = false
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                if (isQuantityValid) {
                                    val newBoxQuantity = editBoxQuantity.toInt()
                                    // Every item equal to editingItem is replaced, so two
                                    // identical lines are both updated. The discount already on
                                    // the item is kept. A price that does not parse keeps the old
                                    // price, otherwise it is stored as a plain decimal string. An
                                    // empty weight keeps the old weight. The name is taken as
                                    // typed, even when empty.
                                    orderItems = orderItems.map { item ->
                                        if (item == editingItem) {
                                            item.copy(
                                                boxQuantity = newBoxQuantity,
                                                product = item.product.copy(
                                                    productName = editProductName,
                                                    price = editPricePerKg.toBigDecimalOrNull()?.toPlainString() ?: item.product.price,
                                                    weight = editWeight.ifEmpty { item.product.weight }
                                                )
                                            )
                                        } else {
                                            item
                                        }
                                    }
                                    // Cancelling only hides the dialog and leaves editingItem set.
                                    // The next tap on a box count overwrites it and all edit
                                    // fields.
                                    showEditItemDialog = false
                                    editingItem = null
                                    editBoxQuantity = ""
                                }
                            },
                            enabled = isQuantityValid
                        ) {
                            Text("OK")
                        }
                    },
                    dismissButton = {
                        Button(
                            onClick = {
                                showEditItemDialog = false
                            }
                        ) {
                            Text("Отмена")
                        }
                    },
                    title = { Text("Редактировать товар") },
                    text = {
                        Column {
                            OutlinedTextField(
                                value = editProductName,
                                onValueChange = { editProductName = it },
                                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                label = { Text("Название товара") },
                                singleLine = true
                            )
                            // Same two-decimal filter as the discount field, so a price like
                            // "12.345" cannot be typed.
                            OutlinedTextField(
                                value = editPricePerKg,
                                onValueChange = { input ->
                                    if (input.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
                                        editPricePerKg = input
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                label = { Text("Цена за единицу") },
                                singleLine = true
                            )
                            OutlinedTextField(
                                value = editWeight,
                                onValueChange = { input ->
                                    if (input.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
                                        editWeight = input
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                label = { Text("Вес") },
                                singleLine = true
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Same stepper rules as the quantity dialog: it does not go below
                                // 1, and an empty field does not move on decrement.
                                IconButton(
                                    onClick = {
                                        val currentValue = editBoxQuantity.toIntOrNull() ?: 0
                                        if (currentValue > 1) {
                                            editBoxQuantity = (currentValue - 1).toString()
                                        }
                                    },
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Text("-", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                }
                                OutlinedTextField(
                                    value = editBoxQuantity,
                                    onValueChange = { input ->
                                        editBoxQuantity = input
                                            .filter { it.isDigit() }
                                            .take(10)
                                    },
                                    modifier = Modifier
                                        .width(100.dp)
                                        .height(56.dp),
                                    singleLine = true,
                                    isError = !isQuantityValid,
                                    textStyle = TextStyle(
                                        shadow = Shadow(
                                            color = Color.Transparent,
                                            offset = Offset.Infinite,
                                            blurRadius = 1f
                                        )
                                    )
                                )
                                IconButton(
                                    onClick = {
                                        val currentValue = editBoxQuantity.toIntOrNull() ?: 0
                                        editBoxQuantity = (currentValue + 1).toString()
                                    },
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Text("+", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                )
            }

            // Nothing is produced until "Да" is pressed. "Нет" closes the dialog and leaves the
            // list and client untouched.
            if (showPdfDialog) {

                AlertDialog(
                    onDismissRequest = { showPdfDialog = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                if (orderItems.isNotEmpty()) {
                                    // Launched in the screen's remembered scope, so the work is
                                    // tied to this composable being in composition, with the
                                    // blocking PDF work moved to IO.
                                    scope.launch {
                                        try {
                                            isLoading = true
                                            withContext(Dispatchers.IO) {
                                                // Receives the current totalOrderSum string, so the
                                                // document total matches the figure shown on screen.
                                                createOrderPdf(context, companyName, agentName, selectedClient, orderItems, totalOrderSum)
                                            }
                                            // The list and client are cleared only after
                                            // createOrderPdf returns normally. If it throws, the
                                            // catch shows the message, the items stay and the
                                            // dialog remains open.
                                            orderItems = listOf()
                                            selectedClient= null
                                            showPdfDialog = false
                                        } catch (e: Exception) {
                                            errorMessage = "Ошибка: ${e.message}"
                                        } finally {
                                            isLoading = false
                                        }
                                    }
                                } else {
                                    // With no items nothing is generated; the error text is shown
                                    // and the dialog stays open.
                                    errorMessage = "Список заказа порожній!"
                                    showPdfDialog = true
                                }
                            }
                        ) {
                            Text("Да")
                        }
                    },
                    dismissButton = {
                        Button(
                            onClick = {
                                showPdfDialog = false
                            }
                        ) {
                            Text("Нет")
                        }
                    },
                    title = { Text("Документ було створено") },
                    text = { Text("Бажаєте очистити список замовлення?") }
                )
            }
        }
    }
}
/**
 * Shows a searchable list of clients read from clients.json and reports the tapped one through
 * onClientSelected, leaving it to the caller to close the dialog. The file is read once each time
 * the dialog enters composition, inside the effect's coroutine without a dispatcher switch. The
 * filter is recomputed on every recomposition, and an empty query keeps every client because any
 * name contains the empty string.
 */
@Composable
fun ClientSelectionDialog(
    onDismiss: () -> Unit,
    onClientSelected: (Client) -> Unit
) {
    val context = LocalContext.current
    var clients by remember { mutableStateOf(listOf<Client>()) }
    var searchQuery by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        clients = loadClientsFromFile(context)
    }

    val filteredClients = clients.filter {
        it.name.contains(searchQuery, ignoreCase = true)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Закрити")
            }
        },
        title = { Text("Оберіть клієнта") },
        text = {
            Column {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Пошук клієнта") }
                )

                Spacer(modifier = Modifier.height(8.dp))

                LazyColumn(modifier = Modifier.height(200.dp)) {
                    items(filteredClients) { client ->
                        Text(
                            text = client.name,
                            fontSize = 16.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onClientSelected(client)
                                }
                                .padding(vertical = 8.dp)
                        )
                    }
                }
            }
        }
    )
}
/**
 * Clients, like the settings and products, are read from internal storage, while order files use
 * the external files directory. A missing file or any read or decode error gives an empty list.
 */
fun loadClientsFromFile(context: Context): List<Client> {
    return try {
        val file = File(context.filesDir, "clients.json")
        if (file.exists()) {
            val json = file.readText()
            Json.decodeFromString(ListSerializer(Client.serializer()), json)
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        emptyList() // Повертаємо порожній список у разі помилки
    }
}
/**
 * Serialises the whole Order with Gson into the app's external files directory, replacing any file
 * of the same name.
 */
internal fun saveOrderToJson(context: Context, order: Order, fileName: String) {
    val gson = Gson()
    val json = gson.toJson(order)
    val file = File(context.getExternalFilesDir(null), fileName)
    file.writeText(json)
}
/**
 * Keeps a running counter in private SharedPreferences and returns the next value with a prefix.
 * With a stored value of 41 it saves 42 and returns "INV-0042". Past 9999 the zero-padding stops
 * applying, so 10000 gives "INV-10000". apply() persists the counter asynchronously while the new
 * number is returned at once.
 */
fun generateInvoiceNumber(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val lastNumber = prefs.getInt(KEY_LAST_INVOICE_NUMBER, 0)
    val newNumber = lastNumber + 1
    prefs.edit().putInt(KEY_LAST_INVOICE_NUMBER, newNumber).apply()
    return String.format(Locale.getDefault(), "%s%04d", INVOICE_PREFIX, newNumber)
}
private const val PREFS_NAME = "InvoicePrefs"
private const val KEY_LAST_INVOICE_NUMBER = "lastInvoiceNumber"
private const val INVOICE_PREFIX = "INV-"

@Throws(DocumentException::class, IOException::class)
internal fun createPdfAndOpen(context: Context, order: Order) {
    // One file per invoice number in the external files directory; an existing file with the same
    // number is overwritten.
    val file = File(context.getExternalFilesDir(null), "invoice_${order.invoiceNumber}.pdf")
    val output = FileOutputStream(file)
    val document = Document(PageSize.A5)
    PdfWriter.getInstance(document, output)
    document.open()

    // The font is embedded with Identity-H encoding, which lets iText draw the Cyrillic labels and
    // product names. The two 9.545-point fonts share the same size, and the company line uses the
    // 20.7-point font.
    val baseFont = BaseFont.createFont("/assets/arial.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
    val normalFont = Font(baseFont, 9.545f)
    val boldFont = Font(baseFont, 9.545f, Font.BOLD)
    val largeFont = Font(baseFont, 20.7f)

    document.add(Paragraph(order.companyName, largeFont))
    order.client?.let {
        document.add(Paragraph(" Клієнт: ${it.name}", normalFont))
    }
    document.add(Paragraph(" ${order.agentName}", normalFont))
    document.add(Paragraph(" Замовлення №: ${order.invoiceNumber}", normalFont))
    document.add(Paragraph(" Дата: ${order.date}", normalFont))
    document.add(Paragraph("\n"))

    // The extra unit column is shown only when the first item has a weight
    val weight = order.items.firstOrNull()?.product?.weight
    // Whether the unit column exists is decided by the first item alone. If it has a weight, every
    // row gets six cells, even rows whose own weight is null. An empty item list gives five
    // columns.
    val columnCount =
        if (weight == null) 5
        else 6
    val table = PdfPTable(columnCount)
    table.widthPercentage = 100f

    // Widths are relative. With six columns they are 1, 7, 1.7, 1.7, 1.7 and 1.7, summing to 14.8,
    // so the name column gets about 47% of the page width and the number column about 7%.
    val minWidth = FloatArray(columnCount) { 1.7f }
    minWidth[0] = 1f
    minWidth[1] = 7f

    table.setWidths(minWidth)

    // Header cells are added in the same order, and under the same six-column condition, as the
    // row cells below. A mismatch would shift every cell into the wrong column.
    table.addCell(PdfPCell(Paragraph("№", boldFont)))
    table.addCell(PdfPCell(Paragraph("Назва", boldFont)))
    table.addCell(PdfPCell(Paragraph("Шт", boldFont)))
    if (columnCount == 6) table.addCell(PdfPCell(Paragraph("Од", boldFont)))
    table.addCell(PdfPCell(Paragraph("Ціна", boldFont)))
    table.addCell(PdfPCell(Paragraph("Сума", boldFont)))
    // Marks the first row as a header, so iText repeats it on each page when the table spans more
    // than one.
    table.setHeaderRows(1)

    var totalBoxes = 0
    order.items.forEachIndexed { index, item ->
        val cell1 = PdfPCell(Paragraph("${index + 1}", normalFont))
        table.addCell(cell1)

        val cell2 = PdfPCell(Paragraph(item.product.productName, normalFont))
        table.addCell(cell2)

        val cell3 = PdfPCell(Paragraph("${item.boxQuantity} ящ.", normalFont))
        cell3.horizontalAlignment = Element.ALIGN_LEFT
        table.addCell(cell3)

        // Added for every row in six-column mode so each row has exactly six cells. A null weight
        // or unit is printed as blank.
        if(columnCount == 6) {
            val cell4 = PdfPCell(Paragraph("${item.product.weight ?: ""} ${item.product.unit ?: ""}", normalFont))
            table.addCell(cell4)
        }

        val cell5 = PdfPCell(Paragraph("${item.pricePerKgAfterDiscount}", normalFont))
        cell5.horizontalAlignment = Element.ALIGN_RIGHT
        table.addCell(cell5)

        val cell6 = PdfPCell(Paragraph("${item.totalPrice}", normalFont))
        cell6.horizontalAlignment = Element.ALIGN_RIGHT
        table.addCell(cell6)

        // Counted while rendering so the footer's box total always matches the rows in the table.
        totalBoxes += item.boxQuantity
    }
    document.add(table)

    // The money total is taken from order.totalPrice as stored, not re-added from the row sums.
    val sum = Paragraph(" Всього ящиків: $totalBoxes Сума: ${order.totalPrice} грн", boldFont)
    sum.alignment = Element.ALIGN_RIGHT
    document.add(sum)
    // The document is closed before the stream so iText can finish writing the PDF, and the file
    // is handed to a viewer only after both are closed.
    document.close()
    output.close()
    openPdfFile(context, file)
}
/**
 * Exposes the file through a content URI and asks another app to display it. The authority must
 * match a FileProvider declared for this package under that name, or getUriForFile throws. If no
 * installed app handles application/pdf, startActivity throws ActivityNotFoundException.
 */
fun openPdfFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // Grants the viewer temporary read access to this one URI; without it the viewer could not
        // open a file in the app's private directory.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
}
