/*
 * Keeps app settings and a product list as JSON files in the app's private files directory,
 * downloads that product list over HTTPS, draws a paged invoice PDF from it and shows everything
 * on one Compose settings screen. The screen reads saved settings and any cached products on first
 * composition. The download button fetches from the URL in the saved settings, overwrites
 * products.json and re-parses it. The invoice button keeps only products with a non-blank value in
 * the selected field, draws them into a PdfDocument, writes the file under the cache directory and
 * opens it through a FileProvider URI. Company, agent and URL come from disk at click time, so
 * edits must be saved before they take effect; the display field is read live from screen state.
 */
package com.example.sb

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The downloaded response body is stored here exactly as received; it is parsed only when
 * loadProductsFromFile reads it back.
 */
private const val PRODUCTS_JSON_FILE = "products.json"
/**
 * Holds the Gson form of SettingsData; it is written by saveSettingsToFile and read by
 * loadSettingsFromFile.
 */
private const val SETTINGS_FILE_NAME = "settings.json"

/**
 * Overwrites the whole file with the Gson form of every SettingsData field. Write errors are not
 * caught here, so they reach the caller, which is the Save button's click handler.
 */
fun saveSettingsToFile(context: Context, settings: SettingsData) {
    val gson = Gson()
    val jsonString = gson.toJson(settings)
    val file = File(context.filesDir, SETTINGS_FILE_NAME)
    file.writeText(jsonString)
    Log.d("Settings", "Налаштування збережено у ${file.absolutePath}")
}

/**
 * Never throws and never returns null: a missing file, a read or parse error, or an empty file all
 * produce a default SettingsData().
 */
fun loadSettingsFromFile(context: Context): SettingsData {
    val file = File(context.filesDir, SETTINGS_FILE_NAME)
    return if (file.exists()) {
        try {
            val jsonString = file.readText()
            val gson = Gson()
            // Gson returns null for empty input instead of throwing, so the elvis fallback covers
            // an empty settings file.
            val settings = gson.fromJson(jsonString, SettingsData::class.java) ?: SettingsData()
            Log.d("Settings", "Налаштування завантажено з ${file.absolutePath}")
            settings
        } catch (e: Exception) {
            Log.e("Settings", "Помилка завантаження налаштувань: ${e.message}")
            SettingsData()
        }
    } else {
        Log.d("Settings", "Файл налаштувань не знайдено. Використано налаштування за замовчуванням.")
        SettingsData()
    }
}

/**
 * Does blocking network I/O on Dispatchers.IO and returns the body text only for HTTP 200. Any
 * other status, a malformed URL, a timeout or an I/O error is logged and turned into null. A
 * non-HTTPS URL fails the HttpsURLConnection cast, and that failure is also caught as null.
 */
suspend fun downloadProducts(databaseUrl: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL(databaseUrl)
            val connection = url.openConnection() as HttpsURLConnection

            connection.requestMethod = "GET"
            // Each timeout is 15 seconds and applies separately to connecting and to reading, so a
            // slow server can take longer than 15 seconds in total before failing.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            // Reading responseCode is what actually sends the request and waits for the status
            // line.
            val responseCode = connection.responseCode
            Log.d("DownloadProducts", "Response Code: $responseCode")

            // Only exactly 200 counts as success; other 2xx codes such as 204 return null.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                // errorStream can be null when the server sent no error body, hence the safe
                // calls; the text is only logged, never returned.
                val errorStream = connection.errorStream?.bufferedReader()?.use { it.readText() }
                Log.e("DownloadProducts", "Error Response ($responseCode): $errorStream")
                null
            }
        } catch (e: Exception) {
            Log.e("DownloadProducts", "Exception during download: ${e.message}")
            e.printStackTrace()
            null
        }
    }
}

/**
 * Stores the text without checking it. Invalid JSON shows up later, when loadProductsFromFile
 * returns an empty list for it.
 */
fun saveProductsToFile(context: Context, jsonData: String) {
    val file = File(context.filesDir, PRODUCTS_JSON_FILE)
    file.writeText(jsonData)
    Log.d("Products", "Товари збережено у ${file.absolutePath}")
}

/**
 * Returns an empty list when the file is missing, empty or not parseable as a JSON array of
 * Product, so callers cannot tell "no products" apart from "bad file".
 */
fun loadProductsFromFile(context: Context): List<Product> {
    val file = File(context.filesDir, PRODUCTS_JSON_FILE)
    Log.d("LoadProducts", "File exists: ${file.exists()}")
    return if (file.exists()) {
        try {
            val jsonString = file.readText()
            val gson = Gson()
            // A TypeToken is needed because List<Product> loses its element type at runtime, and
            // Gson would otherwise not know to build Product objects.
            val productListType = object : TypeToken<List<Product>>() {}.type
            // Gson yields null for an empty file, which the elvis turns into an empty list.
            val products = gson.fromJson<List<Product>>(jsonString, productListType) ?: emptyList()
            Log.d("LoadProducts", "Parsed ${products.size} products from file")
            products
        } catch (e: Exception) {
            Log.e("LoadProducts", "Exception during parsing: ${e.message}")
            e.printStackTrace()
            emptyList()
        }
    } else {
        Log.d("LoadProducts", "Product file not found")
        emptyList()
    }
}

/**
 * Maps the six field keys used by the screen's dropdown to Product properties. Any other key
 * returns null, which makes the count zero and excludes every product from the invoice.
 */
fun getProductFieldValue(product: Product, fieldName: String): String? {
    return when (fieldName) {
        "gs" -> product.gs
        "hd" -> product.hd
        "nn" -> product.nn
        "ps" -> product.ps
        "dv" -> product.dv
        "sr" -> product.sr
        else -> null
    }
}

/**
 * Counts values that are present and contain a non-space character; for example, the values "2", "
 * " and null give 1. Unlike the invoice filter, this does not exclude rows named "Товар" or
 * "ВСЬОГО", so a positive count can still lead to a null PDF.
 */
fun countProductsWithFieldValue(products: List<Product>, fieldName: String): Int {
    return products.count { !getProductFieldValue(it, fieldName).isNullOrBlank() }
}

/**
 * Draws one or more 595×842-point (A4) pages: a header block, then a six-column table (number,
 * name, selected field, weight/unit, price, sum) that repeats its header on each new page, then a
 * totals row. It returns a content URI for the written file, or null when no product qualifies or
 * writing fails.
 */
fun generateInvoicePdf(context: Context, settings: SettingsData, products: List<Product>, selectedDisplayField: String): Uri? {
    val pdfDocument = PdfDocument()
    val pageInfoBuilder = PdfDocument.PageInfo.Builder(595, 842, 1)
    
    // This stroke paint draws every grid line of the table.
    val paint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    val textPaintLeft = Paint().apply {
        textSize = 10f
        color = Color.BLACK
        textAlign = Paint.Align.LEFT
    }

    val textPaintCenter = Paint().apply {
        textSize = 10f
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    val titlePaint = Paint().apply {
        textSize = 24f
        isFakeBoldText = true
        color = Color.BLACK
    }

    val headerPaint = Paint().apply {
        textSize = 12f
        isFakeBoldText = true
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    val totalPaint = Paint().apply {
        textSize = 12f
        isFakeBoldText = true
        color = Color.BLACK
        textAlign = Paint.Align.RIGHT
    }

    val totalSelectedFieldPaint = Paint().apply {
        textSize = 12f
        isFakeBoldText = true
        color = Color.BLACK
        textAlign = Paint.Align.RIGHT
    }

    val fillPaint = Paint().apply {
        color = Color.GRAY
        // An alpha of 50 out of 255 makes the gray fill a light tint, so shaded cell text stays
        // readable.
        alpha = 50
        style = Paint.Style.FILL
    }

    // These must match the 595×842 size given to the page builders, because the page-break checks
    // rely on pageHeight.
    val pageHeight = 842
    val pageWidth = 595
    var pageNumber = 1
    // yPosition is the baseline of the title; the same 40-point margin is used as the top of every
    // following page.
    val yPosition = 40
    val margin = 40
    val rowHeight = 20
    val headerHeight = 20
    // The totals row is 5 points taller than a normal product row.
    val totalRowHeight = 25

    // Filter out products that either don't have a value in the selected field,
    // or have "Товар" or "ВСЬОГО" as product name.
    val productsForInvoice = products.filter {
        // Filtering happens before any page is started, so an empty result can return early
        // without writing a file.
        val productFieldValue = getProductFieldValue(it, selectedDisplayField)
        !productFieldValue.isNullOrBlank() &&
        !it.productName.equals("Товар", ignoreCase = true) &&
        !it.productName.equals("ВСЬОГО", ignoreCase = true)
    }

    // Check if there are products to show after filtering
    if (productsForInvoice.isEmpty()) {
        Log.d("PdfGenerator", "Немає продуктів зі значенням у полі '${selectedDisplayField}' (за винятком 'товар' та 'всього') для створення накладної.")
        // The document is closed before the early return so that its native resources are released
        // even though no page was drawn.
        pdfDocument.close()
        return null // Return null if no valid products to display
    }

    var page = pdfDocument.startPage(pageInfoBuilder.create())
    var canvas = page.canvas

    var currentY = yPosition

    // Header baselines step down from the title: title at y=40, company at 70, agent at 88, date
    // at 106, and the table starts at 136.
    canvas.drawText("Накладна", margin.toFloat(), currentY.toFloat(), titlePaint)
    currentY += 30

    canvas.drawText("Компанія: ${settings.companyName}", margin.toFloat(), currentY.toFloat(), textPaintLeft)
    currentY += 18
    canvas.drawText("Торговий агент: ${settings.agentName}", margin.toFloat(), currentY.toFloat(), textPaintLeft)
    currentY += 18
    // The date pattern is fixed, but digits follow the default locale.
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    val currentDate = dateFormat.format(Date())
    canvas.drawText("Дата: $currentDate", margin.toFloat(), currentY.toFloat(), textPaintLeft)
    currentY += 30

    // The columns share 595−2×40=515 points by weight. The weights sum to 15, so one unit is about
    // 34.33 and the widths are about 34.3, 223.2, 51.5, 68.7, 68.7 and 68.7.
    val availableWidth = (pageWidth - 2 * margin).toFloat()
    val columnWeights = floatArrayOf(1f, 6.5f, 1.5f, 2f, 2f, 2f)
    val totalWeight = columnWeights.sum()
    val unitWidth = availableWidth / totalWeight

    val columnWidths = columnWeights.map { weight -> unitWidth * weight }

    var currentX = margin.toFloat()
    // Each pair holds a column's left and right x positions; the columns sit edge to edge starting
    // at the left margin.
    val columnX = ArrayList<Pair<Float, Float>>()
    for (width in columnWidths) {
        columnX.add(Pair(currentX, currentX + width))
        currentX += width
    }

    val col0X = columnX[0]
    val col1X = columnX[1]
    val col2X = columnX[2]
    val col3X = columnX[3]
    val col4X = columnX[4]
    // The table's right edge sits exactly on the right page margin
    val col5X = Pair(columnX[5].first, (pageWidth - margin).toFloat())

    var lineY = currentY
    canvas.drawLine(col0X.first, lineY.toFloat(), col5X.second, lineY.toFloat(), paint)
    // Centers text vertically in the cell. The baseline is the top plus half the height, minus the
    // midpoint of ascent and descent; because ascent is negative, this moves the baseline down
    // into the cell.
    val headerTextY = lineY + headerHeight / 2 - ((headerPaint.descent() + headerPaint.ascent()) / 2)

    canvas.drawText("№", col0X.first + (col0X.second - col0X.first) / 2f, headerTextY, headerPaint)
    canvas.drawText("Назва", col1X.first + (col1X.second - col1X.first) / 2f, headerTextY, headerPaint)
    // The header of this column shows the raw lowercase field key, while the screen displays it in
    // uppercase.
    canvas.drawText(selectedDisplayField, col2X.first + (col2X.second - col2X.first) / 2f, headerTextY, headerPaint)
    canvas.drawText("Од", col3X.first + (col3X.second - col3X.first) / 2f, headerTextY, headerPaint)
    canvas.drawText("Ціна", col4X.first + (col4X.second - col4X.first) / 2f, headerTextY, headerPaint)
    canvas.drawText("Сума", col5X.first + (col5X.second - col5X.first) / 2f, headerTextY, headerPaint)

    // After the header's bottom line, seven vertical lines are drawn: six column left edges plus
    // the table's right edge.
    lineY += headerHeight
    canvas.drawLine(col0X.first, lineY.toFloat(), col5X.second, lineY.toFloat(), paint)

    canvas.drawLine(col0X.first, currentY.toFloat(), col0X.first, lineY.toFloat(), paint)
    canvas.drawLine(col1X.first, currentY.toFloat(), col1X.first, lineY.toFloat(), paint)
    canvas.drawLine(col2X.first, currentY.toFloat(), col2X.first, lineY.toFloat(), paint)
    canvas.drawLine(col3X.first, currentY.toFloat(), col3X.first, lineY.toFloat(), paint)
    canvas.drawLine(col4X.first, currentY.toFloat(), col4X.first, lineY.toFloat(), paint)
    canvas.drawLine(col5X.first, currentY.toFloat(), col5X.first, lineY.toFloat(), paint)
    canvas.drawLine(col5X.second, currentY.toFloat(), col5X.second, lineY.toFloat(), paint)

    currentY = lineY
    pageNumber = 1
    var productCount = 0
    val cellPadding = 5f // Internal padding for text in cells

    // BigDecimal keeps the running totals exact, avoiding binary floating-point rounding.
    var totalSum = BigDecimal.ZERO // To accumulate total sum
    var totalSelectedFieldValueSum = BigDecimal.ZERO // To accumulate sum of selected field values

    for (product in productsForInvoice) {
        // A row must end by 842−40=802. The first page's body starts at 136+20=156, so it fits 32
        // rows. Later pages start their body at 60 and fit 37 rows each.
        if (currentY + rowHeight > pageHeight - margin) {
            pdfDocument.finishPage(page)
            pageNumber++
            page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            canvas = page.canvas
            currentY = margin

            lineY = currentY
            canvas.drawLine(col0X.first, lineY.toFloat(), col5X.second, lineY.toFloat(), paint)
            val newPageHeaderTextY = lineY + headerHeight / 2 - ((headerPaint.descent() + headerPaint.ascent()) / 2)

            canvas.drawText("№", col0X.first + (col0X.second - col0X.first) / 2f, newPageHeaderTextY, headerPaint)
            canvas.drawText("Назва", col1X.first + (col1X.second - col1X.first) / 2f, newPageHeaderTextY, headerPaint)
            canvas.drawText(selectedDisplayField, col2X.first + (col2X.second - col2X.first) / 2f, newPageHeaderTextY, headerPaint)
            canvas.drawText("Од", col3X.first + (col3X.second - col3X.first) / 2f, newPageHeaderTextY, headerPaint)
            canvas.drawText("Ціна", col4X.first + (col4X.second - col4X.first) / 2f, newPageHeaderTextY, headerPaint)
            canvas.drawText("Сума", col5X.first + (col5X.second - col5X.first) / 2f, newPageHeaderTextY, headerPaint)

            lineY += headerHeight
            canvas.drawLine(col0X.first, lineY.toFloat(), col5X.second, lineY.toFloat(), paint)

            canvas.drawLine(col0X.first, currentY.toFloat(), col0X.first, lineY.toFloat(), paint)
            canvas.drawLine(col1X.first, currentY.toFloat(), col1X.first, lineY.toFloat(), paint)
            canvas.drawLine(col2X.first, currentY.toFloat(), col2X.first, lineY.toFloat(), paint)
            canvas.drawLine(col3X.first, currentY.toFloat(), col3X.first, lineY.toFloat(), paint)
            canvas.drawLine(col4X.first, currentY.toFloat(), col4X.first, lineY.toFloat(), paint)
            canvas.drawLine(col5X.first, currentY.toFloat(), col5X.first, lineY.toFloat(), paint)
            canvas.drawLine(col5X.second, currentY.toFloat(), col5X.second, lineY.toFloat(), paint)

            currentY = lineY
        }

        val rowLineY = currentY
        // This uses the same centering formula as the header, but with the 10-point body paint's
        // metrics.
        val rowTextY = rowLineY + rowHeight / 2 - ((textPaintCenter.descent() + textPaintCenter.ascent()) / 2)

        // Shade the selected field (col2) and "Сума" (col5) cells
        canvas.drawRect(col2X.first, rowLineY.toFloat(), col3X.first, (rowLineY + rowHeight).toFloat(), fillPaint)
        // Every row gets the same shading on the selected-field column and the sum column, so
        // those two columns stand out down the table.
        canvas.drawRect(col5X.first, rowLineY.toFloat(), col5X.second, (rowLineY + rowHeight).toFloat(), fillPaint)

        // Draw lines for all rows
        canvas.drawLine(col0X.first, (rowLineY + rowHeight).toFloat(), col5X.second, (rowLineY + rowHeight).toFloat(), paint)
        // Each row draws its own bottom line and verticals; its top line is the previous row's or
        // the header's bottom line.
        canvas.drawLine(col0X.first, rowLineY.toFloat(), col0X.first, (rowLineY + rowHeight).toFloat(), paint)
        canvas.drawLine(col1X.first, rowLineY.toFloat(), col1X.first, (rowLineY + rowHeight).toFloat(), paint)
        canvas.drawLine(col2X.first, rowLineY.toFloat(), col2X.first, (rowLineY + rowHeight).toFloat(), paint)
        canvas.drawLine(col3X.first, rowLineY.toFloat(), col3X.first, (rowLineY + rowHeight).toFloat(), paint)
        canvas.drawLine(col4X.first, rowLineY.toFloat(), col4X.first, (rowLineY + rowHeight).toFloat(), paint)
        canvas.drawLine(col5X.first, rowLineY.toFloat(), col5X.first, (rowLineY + rowHeight).toFloat(), paint)
        canvas.drawLine(col5X.second, rowLineY.toFloat(), col5X.second, (rowLineY + rowHeight).toFloat(), paint)

        // Product counter
        canvas.drawText("${productCount + 1}", col0X.first + (col0X.second - col0X.first) / 2f, rowTextY, textPaintCenter)

        // Product Name (Col 1)
        // Ensure product name fits in column, truncate if necessary
        val productNameAvailableWidth = (col1X.second - col1X.first) - 2 * cellPadding // Subtract padding
        // A name that is wider than the column minus 5 points of padding on each side is cut to
        // the characters breakText says will fit, and "..." is appended after them. If breakText
        // returns 0, the full name is drawn unchanged.
        val productName = product.productName
        var displayedName = productName
        if (textPaintLeft.measureText(productName) > productNameAvailableWidth) {
            val truncateAt = textPaintLeft.breakText(productName, true, productNameAvailableWidth, null)
            if (truncateAt > 0) {
                displayedName = productName.substring(0, truncateAt) + "..."
            }
        }
        canvas.drawText(displayedName, col1X.first + cellPadding, rowTextY, textPaintLeft) // Apply padding to text start

        // Selected field value and add to total (Col 2)
        val selectedFieldValueStr = getProductFieldValue(product, selectedDisplayField) ?: "0.0"
        // Text that does not parse as a number, such as "2,5" with a comma, is still printed but
        // counts as zero in the sums.
        val selectedFieldValue = selectedFieldValueStr.toBigDecimalOrNull() ?: BigDecimal.ZERO
        canvas.drawText(selectedFieldValueStr, col2X.first + ((col2X.second - col2X.first) / 2f), rowTextY, textPaintCenter)
        totalSelectedFieldValueSum = totalSelectedFieldValueSum.add(selectedFieldValue)

        // Weight/Unit (Col 3)
        val weightUnitText = "${product.weight?.takeIf { it.isNotBlank() } ?: "-"} ${product.unit?.takeIf { it.isNotBlank() } ?: ""}".trim()
        // For example, weight "0.5" and unit "кг" give "0.5 кг"; with both blank or null the cell
        // shows "-". trim drops the trailing space left when the unit is empty.
        canvas.drawText(weightUnitText, col3X.first + ((col3X.second - col3X.first) / 2f), rowTextY, textPaintCenter)

        // Price (Col 4)
        val priceStr = product.price ?: "0.00"
        // The raw price text is printed as is, or "0.00" when it is null; a price that does not
        // parse counts as zero.
        val price = product.price?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        canvas.drawText(priceStr, col4X.first + ((col4X.second - col4X.first) / 2f), rowTextY, textPaintCenter)

        // Calculate sum for the current product based on the formula: (weight * price * selected field value)
        // If weight is blank or not a number, use unit. If unit is also blank or not a number, use 1.
        val multiplierForWeightOrUnit = product.weight?.toBigDecimalOrNull()
            ?: product.unit?.toBigDecimalOrNull()
            ?: BigDecimal.ONE
        // For example, weight "2", price "10.5" and field value "3" give 2×10.5×3 = 63.0. With a
        // blank weight and a non-numeric unit the multiplier is 1, giving 31.5.
        val productSum = multiplierForWeightOrUnit.multiply(price).multiply(selectedFieldValue)
        totalSum = totalSum.add(productSum)

        // Formatting a BigDecimal with %.1f rounds half-up, and the decimal separator follows the
        // default locale. The grand total is summed from unrounded values, so it can differ
        // slightly from the sum of the printed rows.
        val productSumStr = String.format(Locale.getDefault(), "%.1f", productSum) // Formatted to one decimal place
        canvas.drawText(productSumStr, col5X.first + ((col5X.second - col5X.first) / 2f), rowTextY, textPaintCenter)

        // Rows are placed back to back, each starting exactly where the previous one ended.
        currentY = rowLineY + rowHeight
        productCount++
    }

    // Small gap before the totals row
    lineY = currentY + 10
    // The totals row starts 10 points below the table and must end by 802. If it does not fit, it
    // goes alone at the top margin of a new page, without a table header.
    if (lineY + totalRowHeight > pageHeight - margin) {
        pdfDocument.finishPage(page)
        pageNumber++
        page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
        canvas = page.canvas
        currentY = margin
        lineY = currentY
    }
    // The totals row shades the same two columns as the product rows.
    canvas.drawRect(col2X.first, lineY.toFloat(), col3X.first, (lineY + totalRowHeight).toFloat(), fillPaint)
    canvas.drawRect(col5X.first, lineY.toFloat(), col5X.second, (lineY + totalRowHeight).toFloat(), fillPaint)
    canvas.drawLine(col0X.first, lineY.toFloat(), col5X.second, lineY.toFloat(), paint)

    // The baseline is computed from the 12-point total paint, and the 10-point "Всього:" label
    // shares that baseline.
    val totalRowY = lineY + totalRowHeight / 2 - ((totalPaint.descent() + totalPaint.ascent()) / 2)

    // Draw "Всього:" on the left, part of the "Назва" column
    canvas.drawText("Всього:", col1X.first + cellPadding, totalRowY, textPaintLeft) // Use textPaintLeft for alignment and padding

    // Draw total sum of the selected field, aligned to the right edge of the selected field column
    val formattedTotalSelectedFieldValue = String.format(Locale.getDefault(), "%.1f", totalSelectedFieldValueSum)
    // Both total paints are right-aligned, so the x coordinate is where the text ends: 5 points
    // inside the column's right line.
    canvas.drawText(formattedTotalSelectedFieldValue, col2X.second - cellPadding, totalRowY, totalSelectedFieldPaint) // Text ends at the right line of col2, with padding

    // Draw total sum of all products (Сума), aligned to the right edge of the 'Сума' column
    val formattedTotalSum = String.format(Locale.getDefault(), "%.1f", totalSum)
    canvas.drawText(formattedTotalSum, col5X.second - cellPadding, totalRowY, totalPaint) // Text ends at the right line of col5, with padding

    // This closes the totals row with a bottom line and the same seven verticals as the product
    // rows.
    val totalRowBottom = lineY + totalRowHeight
    canvas.drawLine(col0X.first, totalRowBottom.toFloat(), col5X.second, totalRowBottom.toFloat(), paint)

    canvas.drawLine(col0X.first, lineY.toFloat(), col0X.first, totalRowBottom.toFloat(), paint)
    canvas.drawLine(col1X.first, lineY.toFloat(), col1X.first, totalRowBottom.toFloat(), paint)
    canvas.drawLine(col2X.first, lineY.toFloat(), col2X.first, totalRowBottom.toFloat(), paint)
    canvas.drawLine(col3X.first, lineY.toFloat(), col3X.first, totalRowBottom.toFloat(), paint)
    canvas.drawLine(col4X.first, lineY.toFloat(), col4X.first, totalRowBottom.toFloat(), paint)
    canvas.drawLine(col5X.first, lineY.toFloat(), col5X.first, totalRowBottom.toFloat(), paint)
    canvas.drawLine(col5X.second, lineY.toFloat(), col5X.second, totalRowBottom.toFloat(), paint)

    // PdfDocument does not allow writeTo while a page is still open, so the last page must be
    // finished first.
    pdfDocument.finishPage(page)

    // File names have one-second resolution, so two invoices made in the same second write to the
    // same file.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    val fileName = "invoice_${timeStamp}.pdf"
    // FileProvider.getUriForFile throws IllegalArgumentException if no provider with this
    // authority exposes the invoices directory. That exception is caught below and the method
    // returns null.
    val directory = File(context.cacheDir, "invoices")
    val file = File(directory, fileName)
    directory.mkdirs()

    return try {
        FileOutputStream(file).use { pdfDocument.writeTo(it) }
        Log.d("PdfGenerator", "PDF збережено до: ${file.absolutePath}")
        val authority = "${context.packageName}.fileprovider"
        FileProvider.getUriForFile(context, authority, file)
    } catch (e: Exception) {
        Log.e("PdfGenerator", "Помилка при генерації або збереженні PDF: ${e.message}")
        e.printStackTrace()
        null
    } finally {
        // The document is closed on every path after drawing, whether writing succeeded or not.
        pdfDocument.close()
    }
}

/**
 * Opens the PDF in any app that handles application/pdf. The read-URI grant lets that app open the
 * content URI, NEW_TASK allows starting from a non-Activity context, and NO_HISTORY keeps the
 * viewer out of the back stack.
 */
fun launchPdfViewerIntent(context: Context, pdfUri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(pdfUri, "application/pdf")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * The opt-in is required by the experimental Material 3 exposed dropdown used in edit mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    BackHandler { onBack() }
    val context = LocalContext.current
    // Read once per composition and used only to seed the state holders below.
    val initialSettings = remember { loadSettingsFromFile(context) }

    val companyName = remember { mutableStateOf(initialSettings.companyName) }
    val agentName = remember { mutableStateOf(initialSettings.agentName) }
    val databaseUrl = remember { mutableStateOf(initialSettings.databaseUrl) }
    val selectedProductDisplayField = remember { mutableStateOf(initialSettings.productDisplayField) }

    // The list stays empty and isProductsLoaded stays false until a non-empty cache is found or a
    // download finishes.
    val products = remember { mutableStateOf<List<Product>>(emptyList()) }
    val isProductsLoaded = remember { mutableStateOf(false) }

    val isEditingSettings = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val productsWithValueCount = remember { mutableStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The dropdown's option order; each entry must be a key that getProductFieldValue recognizes.
    val displayFieldOptions = remember { listOf("gs", "nn", "ps", "dv", "hd", "sr") }

    // Runs once, when the screen first composes. It re-reads the settings and loads the cached
    // products. A missing, empty or unparseable cache leaves isProductsLoaded false, which hides
    // the list and disables the invoice button.
    LaunchedEffect(Unit) {
        val savedSettings = loadSettingsFromFile(context)
        companyName.value = savedSettings.companyName
        agentName.value = savedSettings.agentName
        databaseUrl.value = savedSettings.databaseUrl
        selectedProductDisplayField.value = savedSettings.productDisplayField

        val loadedProducts = loadProductsFromFile(context)
        if (loadedProducts.isNotEmpty()) {
            products.value = loadedProducts
            isProductsLoaded.value = true
        }
    }

    // Recounts whenever the product list or the selected field changes, keeping the invoice
    // button's enabled state and the count text in step.
    LaunchedEffect(products.value, selectedProductDisplayField.value) {
        productsWithValueCount.value = countProductsWithFieldValue(products.value, selectedProductDisplayField.value)
        Log.d("SettingsScreen", "Recounted products with value in field '${selectedProductDisplayField.value}': ${productsWithValueCount.value}")
    }

    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Налаштування",
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            // In edit mode, changes live only in screen state until Save. There is no input for
            // the database URL, so the loaded value is carried through unchanged.
            if (isEditingSettings.value) {
                OutlinedTextField(
                    value = companyName.value,
                    onValueChange = { newCompanyName ->
                        companyName.value = newCompanyName
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    label = { Text("Назва компанії") }
                )

                OutlinedTextField(
                    value = agentName.value,
                    onValueChange = { newAgentName ->
                        agentName.value = newAgentName
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    label = { Text("Ім'я торгового агента") }
                )

                ExposedDropdownMenuBox(
                    expanded = expanded.value,
                    onExpandedChange = { expandedResult ->
                        expanded.value = expandedResult
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                ) {
                    // The field is read-only and opens the menu; it shows the key in uppercase
                    // while the stored value stays lowercase.
                    OutlinedTextField(
                        value = selectedProductDisplayField.value.uppercase(),
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Поле для відображення") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false }
                    ) {
                        // Choosing an option changes the selected field at once, even before
                        // saving, so the count, the list and the invoice column follow it
                        // immediately.
                        displayFieldOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.uppercase()) },
                                onClick = {
                                    selectedProductDisplayField.value = option
                                    expanded.value = false
                                }
                            )
                        }
                    }
                }

                // Writes all four values, including the unchanged URL, and then leaves edit mode.
                // showSnackbar suspends, so it runs in a launched coroutine.
                Button(
                    onClick = {
                        saveSettingsToFile(
                            context,
                            SettingsData(
                                companyName = companyName.value,
                                agentName = agentName.value,
                                databaseUrl = databaseUrl.value,
                                productDisplayField = selectedProductDisplayField.value
                            )
                        )
                        isEditingSettings.value = false
                        scope.launch { snackbarHostState.showSnackbar("Налаштування збережено") }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                ) {
                    Text("Зберегти")
                }
            } else {
                // View mode shows the current screen state, which after Save matches what was
                // written to disk.
                Text(
                    "Назва компанії: ${companyName.value}",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                )
                Text(
                    "Ім'я торгового агента: ${agentName.value}",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                )
                Text(
                    "Відображати поле: ${selectedProductDisplayField.value.uppercase()}",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
                )

                // Switching to edit mode only flips the flag; the text fields start from the
                // current state values.
                Button(
                    onClick = { isEditingSettings.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Змінити Дані")
                }
            }

            // The URL is read from disk at click time. Only the download itself runs on the IO
            // dispatcher; saving and parsing then run in the screen's coroutine scope.
            Button(
                onClick = {
                    scope.launch {
                        // The download URL is taken from the saved settings
                        val savedSettings = loadSettingsFromFile(context)
                        val jsonData = downloadProducts(savedSettings.databaseUrl)
                        if (jsonData != null) {
                            saveProductsToFile(context, jsonData)
                            val loadedProducts = loadProductsFromFile(context)
                            // A body that parses to nothing still sets isProductsLoaded to true,
                            // so the list section appears with the empty-list message and a count
                            // of 0.
                            products.value = loadedProducts
                            isProductsLoaded.value = true
                            snackbarHostState.showSnackbar("Товари завантажено: ${loadedProducts.size}")
                        } else {
                            snackbarHostState.showSnackbar("Не вдалося завантажити товари")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
            ) {
                Text("Завантажити Товри")
            }

            Button(
                onClick = {
                    scope.launch {
                        // The same condition as the button's enabled flag, re-checked when the
                        // coroutine runs.
                        if (!isProductsLoaded.value || productsWithValueCount.value <= 0) {
                            snackbarHostState.showSnackbar("Немає товарів для накладної")
                            return@launch
                        }
                        // Company and agent come from saved settings, while the product list and
                        // display field come from the current screen state.
                        val pdfUri = generateInvoicePdf(
                            context,
                            loadSettingsFromFile(context),
                            products.value,
                            selectedProductDisplayField.value
                        )
                        // The URI is null when every product with a value is named "Товар" or
                        // "ВСЬОГО", or when writing the file fails.
                        if (pdfUri != null) {
                            launchPdfViewerIntent(context, pdfUri)
                        } else {
                            snackbarHostState.showSnackbar("Не вдалося створити накладну")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = isProductsLoaded.value && productsWithValueCount.value > 0
            ) {
                Text("Накладна")
            }

            // The list section appears only after products have been loaded from the cache or a
            // download.
            if (isProductsLoaded.value) {
                Text(
                    "Завантажені товари:",
                    modifier = Modifier.padding(top = 16.dp),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Товарів зі значенням у полі '${selectedProductDisplayField.value.uppercase()}': ${productsWithValueCount.value}",
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                // Each product is shown with its value for the selected field, or "-" when the
                // value is null.
                if (products.value.isNotEmpty()) {
                    LazyColumn {
                        items(products.value) { product ->
                            Text(
                                "${product.productName}: ${getProductFieldValue(product, selectedProductDisplayField.value) ?: "-"}",
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                } else {
                    // This message appears when a download succeeded but parsed to an empty list.
                    Text("Список товарів порожній.")
                }
            }
        }
    }
}
