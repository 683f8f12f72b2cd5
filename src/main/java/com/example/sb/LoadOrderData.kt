/*
 * Loads settings and the product list from local files into shared screen state, with the progress
 * flag raised while loading runs.
 */
package com.example.sb

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun loadOrderData(
    context: Context,
    showProgress: MutableState<Boolean>,
    companyName: MutableState<String>,
    agentName: MutableState<String>,
    products: MutableState<List<Product>>,
    errorMessage: MutableState<String>
) {
    try {
        showProgress.value = true
        
        // Load settings and products from local files
        val settings = loadSettingsFromFile(context)
        companyName.value = settings.companyName
        agentName.value = settings.agentName
        products.value = loadProductsFromFile(context)
        
    } catch (e: Exception) {
        errorMessage.value = "Failed to load data: ${e.message}"
    } finally {
        // Runs on success or failure, so progress is always cleared.
        showProgress.value = false
    }
}
