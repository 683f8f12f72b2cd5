/*
 * Runs Robolectric tests of the order history. Setup downloads products from the stub server and
 * saves two orders as JSON directly in the external files folder. It then opens the history and
 * waits for a card. One test reads the cards and edits an order, checking recomputed totals on
 * screen and in the saved JSON. The other deletes an order, exports the other one to a workbook
 * read back with Apache POI, and removes a JSON file behind the open list to reach the error
 * screen.
 */
package com.example.sb

import android.os.Environment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.Gson
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.ProductsServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OrderHistoryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val ordersDir get() = compose.activity.getExternalFilesDir(null)!!
    private fun savedOrder(number: String) = Gson().fromJson(File(ordersDir, "order_$number.json").readText(), Order::class.java)

    @Before
    fun savedOrders() {
        val context = compose.activity
        ProductsServer(File("src/test/resources/products.tsv")).use { server ->
            saveProductsToFile(context, runBlocking { downloadProducts(server.url) }!!)
        }
        // The map is keyed by name, so a repeated name would keep only its last product.
        val products = loadProductsFromFile(context).associateBy { it.productName }
        val twenty = BigDecimal("20")
        // The stored total 240.00 equals 2 × 1.5 kg × 80 (100 less 20%).
        saveOrderToJson(context, Order("INV-0001", "01.12.2026", "Фірма", "Петро", Client("Sh-1", "Shop", 20),
            listOf(OrderItem(products.getValue("Сир"), 2, twenty)), BigDecimal("240.00")), "order_INV-0001.json")
        // With no discount, Молоко 1 × 2 kg × 40 = 80 and Сир 1 × 1.5 kg × 100 = 150, which make
        // 230.00.
        saveOrderToJson(context, Order("INV-0002", "02.12.2026", "Фірма", "Петро", null,
            listOf(OrderItem(products.getValue("Молоко"), 1, BigDecimal.ZERO), OrderItem(products.getValue("Сир"), 1, BigDecimal.ZERO)),
            BigDecimal("230.00")), "order_INV-0002.json")
        compose.onNodeWithText("Історія замовлень").performClick()
        // The history loads in the background, so the test waits for the first card.
        compose.waitUntilAtLeastOneExists(hasText("Накладна №: INV-0001"), 5_000)
    }

    @Test
    fun ordersAreListedNewestFirstAndAnEditedOrderIsSavedWithItsTotalRecomputed() {
        // Each card's texts are merged into one node. Cards come newest first, and a null client
        // prints as an empty name.
        val cards = compose.onAllNodes(hasText("Накладна №", substring = true)).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].map { it.text } }
        assertEquals(listOf("Накладна №: INV-0002", "Дата: 02.12.2026", "Клієнт: ", "Товарів: 2", "Сума: 230.00 грн"), cards[0])
        assertEquals("Накладна №: INV-0001", cards[1][0])

        compose.onNodeWithText("Накладна №: INV-0001").performClick()
        compose.onNodeWithText("Деталі накладної: INV-0001").assertExists()
        compose.onNodeWithText("Компанія").performTextReplacement("Нова")
        // With 10% off, 2 × 1.5 kg × 90 = 270.00.
        compose.onNodeWithText("Знижка (%)").performTextReplacement("10")
        compose.onNodeWithText("270.00").assertExists()

        // The button is scrolled into view before the click.
        compose.onNodeWithText("Додати товар").performScrollTo().performClick()
        compose.onNodeWithText("Пошук").performTextReplacement("Мол")
        compose.onNodeWithText("Молоко").performClick()
        compose.onNodeWithText("Додати").performClick()
        // Молоко is added at one box: 1 × 2 kg × 36 = 72, and 270 + 72 = 342.00.
        compose.onNodeWithText("342.00").assertExists()

        // The first "Змінити" edits Сир. At 3 boxes, 3 × 1.5 × 90 = 405, and 405 + 72 = 477.00.
        compose.onAllNodesWithText("Змінити").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("Кількість").performTextReplacement("3")
        compose.onAllNodesWithText("Зберегти").onLast().performClick()
        compose.onNodeWithText("477.00").assertExists()
        // The last "Видалити" removes Молоко, which leaves 405.00.
        compose.onAllNodesWithText("Видалити").onLast().performScrollTo().performClick()
        compose.onNodeWithText("405.00").assertExists()

        compose.onNodeWithText("Зберегти").performClick()
        // The card updates after the save, and the JSON is read only after that.
        compose.waitUntilAtLeastOneExists(hasText("Сума: 405.00 грн"), 5_000)
        val saved = savedOrder("INV-0001")
        assertEquals("Нова", saved.companyName)
        assertEquals(BigDecimal("405.00"), saved.totalPrice)
        assertEquals(listOf("Сир" to 3), saved.items.map { it.product.productName to it.boxQuantity })

        // "Скасувати" drops the edits
        compose.onNodeWithText("Накладна №: INV-0002").performClick()
        compose.onNodeWithText("Компанія").performTextReplacement("Інша")
        compose.onNodeWithText("Скасувати").performClick()
        assertEquals("Фірма", savedOrder("INV-0002").companyName)
    }

    @Test
    fun ordersAreDeletedExportedToExcelAndAMissingFileShowsTheError() {
        // The first delete icon belongs to the newest card, INV-0002.
        compose.onAllNodesWithContentDescription("Видалити").onFirst().performClick()
        compose.onNodeWithText("Видалити накладну").assertExists()
        compose.onNodeWithText("Видалити").performClick()
        compose.waitUntilDoesNotExist(hasText("Накладна №: INV-0002"), 5_000)
        assertFalse(File(ordersDir, "order_INV-0002.json").exists())

        // After the deletion, the first share icon belongs to INV-0001.
        compose.onAllNodesWithContentDescription("Поділитись").onFirst().performClick()
        compose.onNodeWithText("Excel").performClick()
        // The export shows a waiting text that can stay for up to 30 s.
        compose.waitUntilDoesNotExist(hasText("Зачекайте..."), 30_000)
        assertEquals("Файл експортовано в папку Documents/Накладні", ShadowToast.getTextOfLatestToast())
        val sheet = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Накладні/INV-0001.xlsx")
            .inputStream().use { XSSFWorkbook(it) }.getSheetAt(0)
        // POI prints numeric cells as doubles, so 2 becomes "2.0".
        val rows = sheet.map { row -> row.map { cell -> cell.toString() } }
        assertEquals(listOf("Накладна №", "INV-0001"), rows[0])
        assertEquals(listOf("Клієнт", "Shop"), rows[4])
        // The item row holds 2 boxes of 1.5 кг at 80 with 20% off, which makes 240.
        assertEquals(listOf("1.0", "Сир", "2.0", "1.5", "кг", "80.0", "20.0", "240.0"), rows[6])
        assertEquals(listOf("Всього", "", "", "", "", "", "", "240.0"), rows[7])

        // The card stays listed after the file is deleted, so opening it shows the error with the
        // exception's name.
        File(ordersDir, "order_INV-0001.json").delete()
        compose.onNodeWithText("Накладна №: INV-0001").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Помилка"), 5_000)
        assertTrue(compose.onAllNodes(hasText("FileNotFoundException", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }
}
