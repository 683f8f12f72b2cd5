/*
 * Downloads the product list in a coroutine on the given scope, saves it to a file, reloads it
 * from that file and publishes the result to Compose state. As a function type the instance can be
 * passed directly as a callback. Each call starts its own coroutine, so repeated calls may
 * overlap. A null download leaves both state values unchanged and only shows an error.
 */
package com.example.sb

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadProductsAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val productsDelegate: MutableState<List<Product>>,
    private val isProductsLoadedDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val fixedUrl = "https://shop.example/table/products.php"
            
            val jsonData = downloadProducts(fixedUrl)
            
            if (jsonData != null) {
                saveProductsToFile(context, jsonData)
                // State is set from what loadProductsFromFile returns after saving, not from
                // jsonData directly.
                products = loadProductsFromFile(context)
                isProductsLoaded = true
                snackbarHostState.showSnackbar("Товари завантажено та збережено")
                Log.d("SettingsScreen", "Кількість завантажених товарів: ${products.size}")
            } else {
                snackbarHostState.showSnackbar("Помилка завантаження товарів. Перевірте підключення.")
            }
        }
    }

    /**
     * Forwards to the caller's MutableState, so assignments here update the shared Compose state.
     */
    private var products: List<Product>
        get() = productsDelegate.value
        set(value) { productsDelegate.value = value }

    private var isProductsLoaded: Boolean
        get() = isProductsLoadedDelegate.value
        set(value) { isProductsLoadedDelegate.value = value }
}
