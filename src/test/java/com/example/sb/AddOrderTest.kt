/*
 * Drives MainActivity under Robolectric to build orders. Setup saves settings, downloads products
 * from a local ProductsServer fed by a TSV resource, saves one client and opens the new-order
 * screen. Helpers go through the search-and-quantity dialog, the bulk selection screen and the
 * document confirmation. The tests then check on-screen totals, the order JSON and PDF written to
 * the external files folder, and the ACTION_VIEW intent that opens the invoice.
 */
package com.example.sb

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.Gson
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProductsServer

/**
 * waitUntilAtLeastOneExists and waitUntilDoesNotExist belong to the experimental Compose test API.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AddOrderTest {
    /**
     * Launches MainActivity before each test. compose.activity is the context for every file read
     * and written here.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun savedSettingsProductsAndClients() {
        // This runs first because the invoice is opened through a FileProvider whose cached roots
        // would otherwise point at an earlier test's folders.
        clearFileProviderCache()
        val context = compose.activity
        // The database URL is left empty because products come from the stub server instead.
        saveSettingsToFile(context, SettingsData("Фірма", "Петро", "", "gs"))
        // use closes the server after the blocking download. !! fails setup if downloadProducts
        // returns null.
        ProductsServer(File("src/test/resources/products.tsv")).use { server ->
            saveProductsToFile(context, runBlocking { downloadProducts(server.url) }!!)
        }
        // This client's discount of 20 is what turns the 100 per-kg price into 80.00 in the first
        // test.
        runBlocking { saveClients(context, "clients.json", listOf(Client("Sh-1", "Shop", 20))) }
        compose.onNodeWithText("Нове замовлення").performClick()
    }

    /**
     * The first "Add product" node opens the search. After filtering, the last such node is taken
     * as the found product's button.
     */
    private fun addFromSearch(name: String, quantity: String) {
        compose.onNodeWithContentDescription("Add product").performClick()
        compose.onNodeWithText("Поиск товара").performTextReplacement(name)
        compose.onAllNodesWithContentDescription("Add product").onLast().performClick()
        // The quantity field is found as the editable node inside the dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(quantity)
        compose.onNodeWithText("OK").performClick()
    }

    /**
     * Each name is tapped once, so each product is added with one box.
     */
    private fun bulkSelect(vararg names: String) {
        compose.onNodeWithText("Выбрать").performClick()
        // the selection screen lies over the order, whose rows come first
        names.forEach { compose.onAllNodesWithText(it).onLast().performClick() }
        compose.onNodeWithText("Добавить").performClick()
    }

    /**
     * The document is made only after the confirmation is answered with "Да".
     */
    private fun makeDocument() {
        compose.onNodeWithText("Документ").performClick()
        compose.onNodeWithText("Да").performClick()
    }

    /**
     * !! fails the test if external storage gives no folder.
     */
    private val ordersDir get() = compose.activity.getExternalFilesDir(null)!!

    @Test
    fun orderIsNumberedSavedForTheHistoryAndItsInvoiceOpened() {
        compose.onNodeWithText("Выбрать клиента").performClick()
        compose.onNodeWithText("Shop").performClick()
        addFromSearch("Сир", "2")
        // 2 boxes × 1.5 kg × 80.00 (100 less the client's 20%) = 240.00.
        compose.onNodeWithText("Відібрано:2 ящ.на суму-").assertExists()
        compose.onNodeWithText("240.00").assertExists()
        makeDocument()
        // The order screen empties once the document is made; the test waits up to 10 s for that
        // before reading files.
        compose.waitUntilAtLeastOneExists(hasText("Замовлення порожнє."), 10_000)

        // Numbering starts at INV-0001 because each test gets new data folders.
        val order = Gson().fromJson(File(ordersDir, "order_INV-0001.json").readText(), Order::class.java)
        assertEquals(listOf("Фірма", "Петро", "Shop"), listOf(order.companyName, order.agentName, order.client?.name))
        assertEquals(BigDecimal("240.00"), order.totalPrice)
        // The invoice is handed to a viewer, which Robolectric records as the next started
        // activity.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("invoice_INV-0001.pdf", intent.data!!.lastPathSegment)
        // Only page 1 is extracted, and each expected text is checked as a substring.
        val pdf = PdfTextExtractor.getTextFromPage(PdfReader(File(ordersDir, "invoice_INV-0001.pdf").path), 1)
        listOf("Фірма", "Клієнт: Shop", "Замовлення №: INV-0001", "Сир", "2 ящ.", "80.00", "240.00", "Всього ящиків: 2").forEach {
            assertTrue(it, pdf.contains(it))
        }

        // the next order takes the next number; an item without a weight after one with a weight
        // keeps its row, as does the item after it; an empty order makes no document
        bulkSelect("Сир", "Масло", "Молоко")
        makeDocument()
        compose.waitUntilAtLeastOneExists(hasText("Замовлення порожнє."), 10_000)
        assertTrue(File(ordersDir, "order_INV-0002.json").exists())
        // The rows are matched by their start: number, name, boxes, then weight with unit or only
        // "шт" for the item without a weight.
        val rows = PdfTextExtractor.getTextFromPage(PdfReader(File(ordersDir, "invoice_INV-0002.pdf").path), 1).lines()
        listOf("1 Сир 1 ящ. 1.5 кг", "2 Масло 1 ящ. шт 44.40", "3 Молоко 1 ящ. 2 кг").forEach { row ->
            assertTrue(row, rows.any { it.startsWith(row) })
        }
        // With the order now empty, the button only shows the message, and the listing below
        // proves that no third file pair was written.
        makeDocument()
        compose.onNodeWithText("Документ було створено").assertExists()
        // Each document adds exactly one JSON and one PDF.
        assertEquals(listOf("invoice_INV-0001.pdf", "invoice_INV-0002.pdf", "order_INV-0001.json", "order_INV-0002.json"),
            ordersDir.list()!!.sorted())
    }

    @Test
    fun quantityMustBeAWholeNumberAboveZeroAndTheDiscountRepricesEveryItem() {
        // These steps repeat addFromSearch by hand to check the OK state between keystrokes.
        compose.onNodeWithContentDescription("Add product").performClick()
        compose.onNodeWithText("Поиск товара").performTextReplacement("Молоко")
        compose.onAllNodesWithContentDescription("Add product").onLast().performClick()
        val quantity = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // OK stays disabled for an empty field and for "0", and becomes enabled for "x-1.5".
        compose.onNodeWithText("OK").assertIsNotEnabled()
        quantity.performTextInput("0")
        compose.onNodeWithText("OK").assertIsNotEnabled()
        quantity.performTextReplacement("x-1.5")
        compose.onNodeWithText("OK").assertIsEnabled()
        compose.onNodeWithText("-").performClick()
        compose.onNodeWithText("OK").performClick()
        // "x-1.5" keeps its digits, 15, and "-" takes one off
        compose.onNodeWithText("14").assertExists()

        addFromSearch("Сир", "2")
        // With no discount, Сир shows its price of 100.00.
        compose.onNodeWithText("100.00").assertExists()
        // A discount of 10 in the "%" field reprices both items: Молоко 40 → 36.00 and Сир 100 →
        // 90.00.
        compose.onNodeWithText("%").performTextReplacement("10")
        compose.onNodeWithText("36.00").assertExists()
        compose.onNodeWithText("90.00").assertExists()
        // 14 boxes of Молоко plus 2 of Сир make 16.
        compose.onNodeWithText("Відібрано:16 ящ.на суму-").assertExists()
        // 14 × 2 kg × 36.00 = 1008 and 2 × 1.5 kg × 90.00 = 270, which sum to 1278.00.
        compose.onNodeWithText("1278.00").assertExists()

        // a client's discount replaces the field's
        compose.onNodeWithText("Выбрать клиента").performClick()
        compose.onNodeWithText("Shop").performClick()
        compose.onNodeWithText("Клієнт: Shop (Знижка: 20%)").assertExists()
        // Сир at 20% off is 80.00.
        compose.onNodeWithText("80.00").assertExists()

        // details, edit of the quantity (the price stays), delete
        compose.onNodeWithText("Сир").performClick()
        compose.onNodeWithText("Цена за кг: 100 грн").assertExists()
        compose.onNodeWithText("OK").performClick()
        // Tapping the quantity opens the edit dialog, and "+" raises it from 2 to 3.
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("Редактировать товар").assertExists()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("80.00").assertExists()
        // The last Delete button belongs to Сир, the second item.
        compose.onAllNodesWithContentDescription("Delete").onLast().performClick()
        compose.onNodeWithText("Сир").assertDoesNotExist()
        compose.onNodeWithText("Молоко").assertExists()
    }

    @Test
    fun bulkSelectionCountsTapsFiltersAndAddsItemsAtTheDiscount() {
        // The discount is set before picking, so bulk-added items take it.
        compose.onNodeWithText("%").performTextReplacement("20")
        compose.onNodeWithText("Выбрать").performClick()
        // The add button stays disabled while nothing is picked.
        compose.onNodeWithText("Добавить").assertIsNotEnabled()
        compose.onNodeWithText("Молоко").performClick()
        compose.onNodeWithText("Молоко").performClick()
        compose.onNodeWithText("2").assertExists()
        // The input is appended to an empty field. It is trimmed and lowercased to "мас", which
        // leaves only Масло.
        compose.onNodeWithText("Поиск товара").performTextInput(" МАС")
        compose.onNodeWithText("Молоко").assertDoesNotExist()
        compose.onNodeWithText("Масло").performClick()
        compose.onNodeWithContentDescription("Очистить").performClick()
        compose.onNodeWithText("Сир").performClick()
        compose.onNodeWithText("Добавить").performClick()

        // The selection screen closes after adding.
        compose.onNodeWithText("Поиск товара").assertDoesNotExist()
        // 2 taps on Молоко plus one each on Масло and Сир make 4 boxes.
        compose.onNodeWithText("Відібрано:4 ящ.на суму-").assertExists()
        // Молоко 2 × 2 kg × 32.00, Масло 1 × 44.40 (no weight), Сир 1 × 1.5 kg × 80.00
        compose.onNodeWithText("32.00").assertExists()
        compose.onNodeWithText("44.40").assertExists()
        compose.onNodeWithText("248.00").assertExists()

        // picking a product again adds boxes to its item
        bulkSelect("Сир")
        compose.onNodeWithText("Відібрано:5 ящ.на суму-").assertExists()
        // Nothing here makes a document, so no order file exists.
        assertFalse(ordersDir.list()!!.any { it.startsWith("order_") })
    }
}
