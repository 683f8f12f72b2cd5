/*
 * Runs Robolectric tests of the clients screen. add fills the name and discount fields and presses
 * save. savedClients decodes clients.json from the internal files folder with
 * kotlinx.serialization, so the file can be compared with what the screen lists. One test adds,
 * rejects, edits, cancels and reopens. The other seeds a file without ids, which the screen cannot
 * read as the client list, and checks that it is kept as clients.json.bak while a new list
 * replaces it.
 */
package com.example.sb

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun add(name: String, discount: String) {
        compose.onNodeWithText("Ім'я Клієнта").performTextReplacement(name)
        compose.onNodeWithText("Знижка (%)").performTextReplacement(discount)
        compose.onNodeWithText("Зберегти").performClick()
    }

    private fun savedClients(): List<Client> = Json.decodeFromString(File(compose.activity.filesDir, "clients.json").readText())

    @Test
    fun clientsAreAddedValidatedEditedAndReadBack() {
        compose.onNodeWithText("Клієнти").performClick()
        add("Shop", "10")
        // The expected ids Sh-1 and then Ma-2 show that rejected entries take no number.
        compose.onNodeWithText("ID: Sh-1 | Ім'я: Shop | Знижка: 10%").assertExists()
        // The file is written after the screen updates, so the test waits for it before decoding.
        compose.waitUntil { File(compose.activity.filesDir, "clients.json").exists() }
        assertEquals(listOf(Client("Sh-1", "Shop", 10)), savedClients())

        // a blank name or a negative discount adds nothing; a discount that is no number counts as 0
        add(" ", "5")
        add("Bad", "-5")
        // The saved count is still 1 after both rejected entries.
        compose.onNodeWithText("Список збережених клієнтів (1):").assertExists()
        add("Market", "abc")
        // A discount of "abc" is stored as 0.
        compose.onNodeWithText("ID: Ma-2 | Ім'я: Market | Знижка: 0%").assertExists()

        // edit: "Оновити" changes that client only
        compose.onNodeWithText("ID: Sh-1 | Ім'я: Shop | Знижка: 10%").performClick()
        compose.onNodeWithText("Редагувати Клієнта").assertExists()
        compose.onNodeWithText("Знижка (%)").performTextReplacement("15")
        // "Оновити" replaces the clicked client in place and keeps its id.
        compose.onNodeWithText("Оновити").performClick()
        compose.onNodeWithText("ID: Sh-1 | Ім'я: Shop | Знижка: 15%").assertExists()
        compose.onNodeWithText("ID: Ma-2 | Ім'я: Market | Знижка: 0%").assertExists()

        // cancel leaves edit mode and the list as it was
        compose.onNodeWithText("ID: Ma-2 | Ім'я: Market | Знижка: 0%").performClick()
        // The edit typed here must not reach the list after "Скасувати".
        compose.onNodeWithText("Ім'я Клієнта").performTextInput("X")
        compose.onNodeWithText("Скасувати").performClick()
        compose.onNodeWithText("Додати Клієнта").assertExists()
        compose.onNodeWithText("ID: Ma-2 | Ім'я: Market | Знижка: 0%").assertExists()

        // the list is read back when the screen opens again, and the order's picker reads the same file
        compose.waitUntil { savedClients().size == 2 && savedClients()[0].discount == 15 }
        // Back returns to the menu through the activity's dispatcher.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Клієнти").performClick()
        // the screen reads the file off the main thread
        compose.waitUntilAtLeastOneExists(hasText("ID: Sh-1 | Ім'я: Shop | Знижка: 15%"))
        // loadClientsFromFile reads the same file in the saved order.
        assertEquals(listOf("Shop", "Market"), loadClientsFromFile(compose.activity).map { it.name })
    }

    @Test
    fun aClientsFileThatCannotBeReadIsKeptWhenAClientIsAdded() {
        // These entries have no id.
        val old = """[{"name":"Shop","discount":10}]"""
        File(compose.activity.filesDir, "clients.json").writeText(old)
        compose.onNodeWithText("Клієнти").performClick()
        // Opening the screen alone moves the unreadable file aside, before anything is added.
        compose.waitUntil(10_000) { File(compose.activity.filesDir, "clients.json.bak").exists() }
        add("Market", "5")
        // The new list holds only Market, so nothing from the old file is merged.
        compose.waitUntil(10_000) { runCatching { savedClients() }.getOrNull()?.map { it.name } == listOf("Market") }
        // The backup keeps the old text unchanged.
        assertEquals(old, File(compose.activity.filesDir, "clients.json.bak").readText())
    }
}
