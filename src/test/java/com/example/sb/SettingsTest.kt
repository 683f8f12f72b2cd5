/*
 * Runs Robolectric tests of the settings screen against a ProductsServer that serves the test TSV.
 * openSettings saves settings that point at the server and opens the screen. chooseField picks a
 * display field in the edit dialog and saves. download presses the download button and waits for a
 * message. The tests cover saving and reopening, one successful and one failed download, and the
 * tab-separated invoice written under cacheDir/invoices and opened through the app's FileProvider.
 */
package com.example.sb

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.After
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = ProductsServer(File("src/test/resources/products.tsv"))

    /**
     * The invoice is shared through FileProvider, whose cached roots must not point at an earlier
     * test's folders.
     */
    @Before
    fun newFileProviderRoots() = clearFileProviderCache()

    @After
    fun stopServer() = server.close()

    private fun openSettings(url: String = server.url, field: String = "gs") {
        saveSettingsToFile(compose.activity, SettingsData("Фірма", "Агент", url, field))
        compose.onNodeWithText("Налаштування").performClick()
    }

    private fun chooseField(option: String) {
        compose.onNodeWithText("Поле для відображення").performClick()
        compose.onNodeWithText(option).performClick()
        compose.onNodeWithText("Зберегти").performClick()
    }

    private fun download(message: String) {
        compose.onNodeWithText("Завантажити Товри").performClick()
        compose.waitUntilAtLeastOneExists(hasText(message), 10_000)
    }

    @Test
    fun settingsAreSavedAndShownAgainAfterReopening() {
        compose.onNodeWithText("Налаштування").performClick()
        compose.onNodeWithText("Змінити Дані").performClick()
        compose.onNodeWithText("Назва компанії").performTextReplacement("Фірма")
        compose.onNodeWithText("Ім'я торгового агента").performTextReplacement("Петро")
        // The label "NN" is saved as "nn".
        chooseField("NN")
        val saved = loadSettingsFromFile(compose.activity)
        // The URL keeps its default because only the name, the agent and the field were edited.
        assertEquals(SettingsData("Фірма", "Петро", SettingsData().databaseUrl, "nn"), saved)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Налаштування").performClick()
        compose.onNodeWithText("Назва компанії: Фірма").assertExists()
        compose.onNodeWithText("Ім'я торгового агента: Петро").assertExists()
        compose.onNodeWithText("Відображати поле: NN").assertExists()
    }

    @Test
    fun productsAreDownloadedAndAFailedDownloadKeepsTheList() {
        openSettings()
        // All 6 TSV products arrive. The screen shows Молоко's gs value of 3, and 4 products have
        // a gs value.
        download("Товари завантажено: 6")
        assertTrue(File(compose.activity.filesDir, "products.json").readText().contains("\"product_name\":\"Сир\""))
        compose.onNodeWithText("Молоко: 3").assertExists()
        compose.onNodeWithText("Товарів зі значенням у полі 'GS': 4").assertExists()

        // This URL points at another path, and downloading from it must fail.
        saveSettingsToFile(compose.activity, SettingsData("Фірма", "Агент", server.url.replace("products", "missing"), "gs"))
        download("Не вдалося завантажити товари")
        // After the failed download, the screen and products.json still hold the previous 6
        // products.
        compose.onNodeWithText("Молоко: 3").assertExists()
        assertEquals(6, loadProductsFromFile(compose.activity).size)
    }

    @Test
    fun invoiceHoldsTheProductsWithAValueInTheFieldAndOpensInAViewer() {
        openSettings(field = "sr")
        // The invoice button is disabled with no products. It stays disabled after the download
        // with sr chosen, and is enabled once GS is chosen.
        compose.onNodeWithText("Накладна").assertIsNotEnabled()
        download("Товари завантажено: 6")
        compose.onNodeWithText("Накладна").assertIsNotEnabled()
        compose.onNodeWithText("Змінити Дані").performClick()
        chooseField("GS")
        compose.onNodeWithText("Накладна").assertIsEnabled()
        compose.onNodeWithText("Накладна").performClick()
        compose.waitForIdle()

        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("com.example.sb.fileprovider", intent.data!!.authority)
        // Exactly one invoice is in the folder, and the intent's last path segment names it.
        val invoice = File(compose.activity.cacheDir, "invoices").listFiles()!!.single()
        assertEquals(invoice.name, intent.data!!.lastPathSegment)
        val rows = invoice.readText().lines()
        assertTrue(rows.containsAll(listOf("Компанія: Фірма", "Торговий агент: Агент", "№\tНазва\tgs\tОд\tЦіна\tСума")))
        // Молоко 3 boxes × 2 kg × 40 = 240.0 and Сир 2 × 1.5 kg × 100 = 300.0. Totals are 5.0
        // boxes and 540.0.
        assertTrue(rows.contains("1\tМолоко\t3\t2 кг\t40\t240.0"))
        assertTrue(rows.contains("2\tСир\t2\t1.5 кг\t100\t300.0"))
        assertTrue(rows.contains("Всього:\t5.0\t540.0"))
        // Only these two rows appear, and Масло, which has no gs value, is left out.
        assertFalse(rows.any { it.startsWith("3\t") || it.contains("Товар\t") || it.contains("ВСЬОГО") || it.contains("Масло") })

        // DV reads the products' dv values; a price that is no number counts as zero
        compose.onNodeWithText("Змінити Дані").performClick()
        chooseField("DV")
        compose.onNodeWithText("Товарів зі значенням у полі 'DV': 2").assertExists()
        compose.onNodeWithText("Накладна").performClick()
        compose.waitForIdle()
        val dvUri = shadowOf(compose.activity.application).nextStartedActivity.data!!
        val dvRows = File(File(compose.activity.cacheDir, "invoices"), dvUri.lastPathSegment!!).readText().lines()
        // Масло has no weight, so 4 × 55.5 = 222.0. Цукор's price text counts as 0, giving 3 × 1
        // kg × 0 = 0.0.
        assertTrue(dvRows.containsAll(listOf("1\tМасло\t4\t- шт\t55.5\t222.0", "2\tЦукор\t3\t1 кг\tдоговірна\t0.0")))
    }
}
