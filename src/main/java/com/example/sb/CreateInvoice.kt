/*
 * Builds an invoice PDF from the loaded products and opens it in an external viewer, reporting
 * each outcome through a snackbar. The caller passes Compose state holders, which the function
 * only reads. Generation runs only when products are loaded and the count of products with a value
 * is positive. It runs on the IO dispatcher. A null result is then sorted into an empty-field case
 * or a failure with countProductsWithFieldValue.
 */
package com.example.sb

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createInvoice(
    context: Context,
    snackbarHostState: SnackbarHostState,
    isProductsLoadedDelegate: MutableState<Boolean>,
    productsWithValueCountDelegate: MutableState<Int>,
    productsDelegate: MutableState<List<Product>>,
    selectedProductDisplayFieldDelegate: MutableState<String>
) {
    // Each delegated read fetches the state's current value, so later uses see any change made
    // meanwhile, not a copy taken here.
    val products by productsDelegate
    val isProductsLoaded by isProductsLoadedDelegate
    val selectedProductDisplayField by selectedProductDisplayFieldDelegate
    val productsWithValueCount by productsWithValueCountDelegate

    // Example: loaded with a count of 0 and a non-empty list reports the empty field; loaded with
    // an empty list asks to load first, so an empty list never reaches generation.
    val pdfUri = if (isProductsLoaded && productsWithValueCount > 0) {
        val currentSettings = loadSettingsFromFile(context)
        // showSnackbar suspends until the message is dismissed, so generation starts only after
        // that.
        snackbarHostState.showSnackbar("Створення накладної...")

        withContext(Dispatchers.IO) {
            generateInvoicePdf(context, currentSettings, products, selectedProductDisplayField)
        }
    } else {
        if (isProductsLoaded && products.isNotEmpty()) {
            snackbarHostState.showSnackbar("Немає товарів зі значенням у полі '${selectedProductDisplayField.uppercase()}' для створення накладної")
            return
        } else {
            snackbarHostState.showSnackbar("Будь ласка, завантажте товари спочатку")
            return
        }
    }

    if (pdfUri != null) {
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(pdfUri, "application/pdf")
                // Lets the chosen viewer read the URI without holding a permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val packageManager = context.packageManager
            // The intent built here is used only for this check; launchPdfViewerIntent receives
            // just the URI.
            if (viewIntent.resolveActivity(packageManager) != null) {
                launchPdfViewerIntent(context, pdfUri)
                snackbarHostState.showSnackbar("Накладна створена та відкривається")
            } else {
                snackbarHostState.showSnackbar("Немає програми для відкриття PDF")
                Log.e("SettingsScreen", "Немає програми для відкриття PDF")
            }
        } catch (e: Exception) {
            Log.e("SettingsScreen", "Помилка при спробі відкриття PDF: ${e.message}", e)
            snackbarHostState.showSnackbar("Помилка при відкритті PDF")
        }
    } else {
        // No PDF: tell apart "nothing to put on the invoice" from a generation failure
        if (countProductsWithFieldValue(products, selectedProductDisplayField) != 0) {
            snackbarHostState.showSnackbar("Помилка створення накладної. Перевірте логи.")
        } else {
            snackbarHostState.showSnackbar("Немає товарів зі значенням у полі '${selectedProductDisplayField.uppercase()}' для створення накладної")
        }
    }
}
