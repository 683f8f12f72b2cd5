/*
 * Opens each of the four menu screens in turn and checks a text that screen shows. It then presses
 * system back through the activity's OnBackPressedDispatcher and checks that the text is gone and
 * the menu button is visible again.
 */
package com.example.sb

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachMenuButtonOpensItsScreenAndBackReturnsToTheMenu() {
        val screens = listOf(
            "Нове замовлення" to "Замовлення порожнє.",
            "Історія замовлень" to "Історія накладних",
            "Клієнти" to "Додати Клієнта",
            "Налаштування" to "Змінити Дані"
        )
        for ((button, screenText) in screens) {
            compose.onNodeWithText(button).performClick()
            compose.onNodeWithText(screenText).assertExists()
            // Back is sent to the activity directly, the same way a hardware back press arrives.
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(screenText).assertDoesNotExist()
            compose.onNodeWithText(button).assertExists()
        }
    }
}
