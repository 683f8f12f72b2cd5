/*
 * Stores orders as JSON files in the app's external files directory, keeps a Compose-observable
 * list of their summaries, and exports single orders as a spreadsheet or a PDF. Most work runs in
 * background coroutines through launchIO, and results come back through callbacks switched to the
 * main thread. Saving, deleting and listing meet only through file names: saves write
 * "order_<invoiceNumber>.json", and the list picks up only files with that prefix and suffix. The
 * PDF export instead runs on the calling thread and ends by handing the file to a viewer app.
 */
package com.example.sb

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderViewModel : ViewModel() {

    /**
     * The UI reads this list, and only loadSavedOrders replaces it, always with a whole new list.
     */
    var savedOrders by mutableStateOf<List<SavedOrder>>(emptyList())
        private set

    fun loadSavedOrders(context: Context) {
        launchIO {
            val dir = context.getExternalFilesDir(null)
            // If the directory is unavailable the chain yields null and orEmpty turns it into an
            // empty list. A file that cannot be read or parsed is logged and dropped, so one bad
            // file does not hide the others.
            val loaded = dir?.listFiles()
                ?.filter { it.name.startsWith("order_") && it.name.endsWith(".json") }
                ?.mapNotNull { file ->
                    try {
                        val jsonString = file.readText()
                        val order = Gson().fromJson(jsonString, Order::class.java)
                        SavedOrder(
                            fileName = file.name,
                            invoiceNumber = order.invoiceNumber,
                            date = order.date,
                            companyName = order.companyName,
                            clientName = order.client?.name ?: "",
                            itemsCount = order.items.size,
                            totalPrice = order.totalPrice.setScale(2, RoundingMode.HALF_UP).toString()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace(); null
                    }
                }.orEmpty()
                .sortedByDescending { it.date }
            savedOrders = loaded
        }
    }

    /**
     * The callback gets exactly one non-null side: the order on success, or the exception text on
     * failure.
     */
    fun loadOrderDetails(context: Context, fileName: String, onLoaded: (Pair<Order?, String?>) -> Unit) {
        launchIO {
            try {
                val jsonString = File(context.getExternalFilesDir(null), fileName).readText()
                val orderDetails = Gson().fromJson(jsonString, Order::class.java)
                withContext(Dispatchers.Main) { onLoaded(orderDetails to null) }
            } catch (e: Exception) {
                // A missing or unparsable file is reported with its reason, always on the main thread.
                e.printStackTrace(); withContext(Dispatchers.Main) { onLoaded(null to e.toString()) }
            }
        }
    }

    fun saveUpdatedOrder(context: Context, updatedOrder: Order, onResult: (String?) -> Unit) {
        launchIO {
            // The name depends only on the invoice number, so saving an order with an existing
            // number overwrites that file.
            val fileName = "order_${updatedOrder.invoiceNumber}.json"
            val file = File(context.getExternalFilesDir(null), fileName)
            try {
                // The stored total is recomputed from the items and ignores the incoming
                // totalPrice. For example, item totals 10.005 and 2.10 sum to 12.105, which rounds
                // to 12.11. An order with no items gets 0.00.
                val finalTotalPrice = updatedOrder.items.fold(BigDecimal.ZERO) { acc, item ->
                    acc.add(item.totalPrice)
                }.setScale(2, RoundingMode.HALF_UP)

                val orderWithTotal = updatedOrder.copy(totalPrice = finalTotalPrice)
                val jsonString = Gson().toJson(orderWithTotal)
                file.writeText(jsonString)
                // A null argument means success, and a non-null one carries the error text.
                withContext(Dispatchers.Main) { onResult(null) }
            } catch (e: Exception) {
                e.printStackTrace(); withContext(Dispatchers.Main) { onResult(e.toString()) }
            }
        }
    }

    fun deleteOrder(context: Context, fileName: String, onDeleted: () -> Unit, onError: (String) -> Unit) {
        launchIO {
            val file = File(context.getExternalFilesDir(null), fileName)
            // A missing file counts as a failed delete and goes to onError, not onDeleted.
            val isDeleted = file.exists() && file.delete()
            if (isDeleted) {
                // This starts a separate coroutine that is not awaited, so onDeleted can run
                // before savedOrders holds the shorter list.
                loadSavedOrders(context) // Reload the list on success
            }
            withContext(Dispatchers.Main) { if (isDeleted) onDeleted() else onError("Не вдалося видалити $fileName") }
        }
    }

    /**
     * Writes the order as a spreadsheet into Documents/Накладні: its header fields, one row per
     * item and the total.
     */
    fun generateExcelFile(context: Context, order: Order, onSaved: (Boolean) -> Unit, onError: (String) -> Unit) {
        launchIO {
            try {
                // Writes to the shared public Documents directory rather than the app's own
                // directory. mkdirs is harmless when the folder already exists.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Накладні")
                dir.mkdirs()
                val file = File(dir, "${order.invoiceNumber}.xlsx")
                XSSFWorkbook().use { workbook ->
                    val sheet = workbook.createSheet(order.invoiceNumber)
                    // Rows are only ever appended with no gaps, so the physical row count equals
                    // the next free index and each call adds the next row. Numbers, including
                    // BigDecimal, become numeric cells. Null becomes an empty text cell, and
                    // anything else is stored as its string.
                    fun row(vararg cells: Any?) = sheet.createRow(sheet.physicalNumberOfRows).apply {
                        cells.forEachIndexed { i, cell ->
                            if (cell is Number) createCell(i).setCellValue(cell.toDouble()) else createCell(i).setCellValue(cell?.toString() ?: "")
                        }
                    }
                    row("Накладна №", order.invoiceNumber)
                    row("Дата", order.date)
                    row("Компанія", order.companyName)
                    row("Агент", order.agentName)
                    row("Клієнт", order.client?.name)
                    // Five header rows come first, so this column header is row index 5 and items
                    // start at index 6.
                    row("№", "Назва", "Кількість", "Вага", "Од.", "Ціна", "Знижка", "Сума")
                    order.items.forEachIndexed { idx, item ->
                        row(idx + 1, item.product.productName, item.boxQuantity, item.product.weight, item.product.unit,
                            item.pricePerKgAfterDiscount, item.discount, item.totalPrice)
                    }
                    // The nulls push the total into column index 7, under the last column header.
                    row("Всього", null, null, null, null, null, null, order.totalPrice)
                    FileOutputStream(file).use { workbook.write(it) }
                }
                // Success is judged only by the written file being non-empty.
                withContext(Dispatchers.Main) { onSaved(file.length() > 0) }
            } catch (e: Exception) {
                e.printStackTrace(); withContext(Dispatchers.Main) { onError(e.toString()) }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. Any failure, including ones thrown inside
     * openPdfFile before its own try block, is reported as a generation failure.
     */
    internal fun createPdfAndOpen(context: Context, order: Order, onComplete: (Boolean, String?) -> Unit) {
        try {
            val outputFile = File(context.getExternalFilesDir(null), "invoice_${order.invoiceNumber}.pdf")
            val output = FileOutputStream(outputFile)
            val document = Document(PageSize.A5)
            PdfWriter.getInstance(document, output)
            document.open()
            val fontName = "assets/arial.ttf"
            val baseFont = try {
                // Loads the font from the classpath path "assets/arial.ttf" with Identity-H
                // encoding so it can be embedded. If that fails, it falls back to the built-in
                // Helvetica with Cp1252 encoding.
                BaseFont.createFont(fontName, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
            } catch (e: Exception) {
                e.printStackTrace(); BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
            }
            val font = Font(baseFont, 10f)
            val boldFont = Font(baseFont, 10f, Font.BOLD)
            val titleFont = Font(baseFont, 18f)
            val companyTitle = Paragraph("", boldFont).apply { alignment = Element.ALIGN_CENTER }
            document.add(companyTitle)
            document.add(Paragraph(order.companyName, titleFont))
            order.client?.let {
                document.add(Paragraph("Клієнт: ${it.name}", font))
                document.add(Paragraph("Знижка: ${it.discount}%", font))
            }
            document.add(Paragraph(" ${order.agentName}", font))
            document.add(Paragraph("Замовлення №: ${order.invoiceNumber}", font))
            document.add(Paragraph("Дата: ${order.date}", font))
            document.add(Paragraph("\n"))
            val isWeight = order.items.firstOrNull()?.product?.weight != null // Визначаємо, чи потрібен стовпець "Од"
            // Only the first item decides the layout. An empty item list gives 5 columns.
            val columnCount = if (isWeight) 6 else 5
            val table = PdfPTable(columnCount).apply {
                widthPercentage = 100f
                val widths = FloatArray(columnCount)
                // The widths are relative. With 6 columns they sum to 16.8, so the name column
                // gets 7/16.8, about 42% of the page width.
                widths[0] = 1f; widths[1] = 7f; widths[2] = 2.2f; widths[3] = 2.2f
                if (columnCount == 6) {
                    widths[4] = 2.2f; widths[5] = 2.2f
                } else {
                    widths[4] = 2.2f
                }
                setWidths(widths)
            }
            table.addCell(PdfPCell(Paragraph("№", boldFont)))
            table.addCell(PdfPCell(Paragraph("Назва", boldFont)))
            table.addCell(PdfPCell(Paragraph("Шт", boldFont)))
            if (columnCount == 6) {
                table.addCell(PdfPCell(Paragraph("Од", boldFont)))
            }
            table.addCell(PdfPCell(Paragraph("Ціна", boldFont)))
            table.addCell(PdfPCell(Paragraph("Сума", boldFont)))
            // Marks the first row as the header, which iText repeats at the top of each page the
            // table spans.
            table.headerRows = 1
            var totalQuantity = 0
            order.items.forEachIndexed { idx, item ->
                table.addCell(PdfPCell(Paragraph("${idx+1}", font)))
                table.addCell(PdfPCell(Paragraph(item.product.productName, font)))
                val quantityCell = PdfPCell(Paragraph("${item.boxQuantity} ящ.", font)).apply { horizontalAlignment = Element.ALIGN_LEFT }
                table.addCell(quantityCell)
                if (columnCount == 6) {
                    table.addCell(PdfPCell(Paragraph("${item.product.weight ?: ""} ${item.product.unit ?: ""}", font)))
                }
                table.addCell(PdfPCell(Paragraph("${item.pricePerKgAfterDiscount}", font)).apply { horizontalAlignment = Element.ALIGN_RIGHT })
                table.addCell(PdfPCell(Paragraph("${item.totalPrice}", font)).apply { horizontalAlignment = Element.ALIGN_RIGHT })
                totalQuantity += item.boxQuantity
            }
            document.add(table)
            document.add(Paragraph("Всього ящиків: $totalQuantity Сума: ${order.totalPrice.setScale(2, RoundingMode.HALF_UP)} грн", boldFont).apply {
                alignment = Element.ALIGN_RIGHT
            })
            // The document is closed first, which finishes writing the PDF, and only then is the
            // stream closed. The viewer is launched only after both.
            document.close(); output.close()
            openPdfFile(context, outputFile, onComplete)
        } catch (e: Exception) {
            e.printStackTrace()
            onComplete(false, "Failed to generate PDF: ${e.message}")
        }
    }

    private fun openPdfFile(context: Context, file: File, onComplete: (Boolean, String?) -> Unit) {
        // This authority must match a FileProvider declared for the app, and the file must lie in
        // one of that provider's configured paths, otherwise getUriForFile throws.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // Grants the receiving app temporary read access to the content URI, which it cannot
            // otherwise open.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        try {
            context.startActivity(intent)
            // true here only means a viewer activity was started, not that the file was shown.
            onComplete(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            onComplete(false, "Could not open PDF file. Please ensure you have a PDF reader installed.")
        }
    }

    private fun launchIO(block: suspend () -> Unit) {
        // Coroutines are tied to viewModelScope, so they are cancelled when the ViewModel is
        // cleared. They run on the IO dispatcher, which suits the blocking file work.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }
}
