/*
 * Shows a searchable product list in which each tap on a row raises that product's count in
 * selectedList and bumps its entry in clickAnimationTriggers, which restarts the row's scale
 * animation. Names are lowercased and trimmed once per products list, and the search text is
 * normalized the same way on each recomposition and matched as a substring. The top row comes from
 * SelectionRowContent, which gets both callbacks, the selection, its derived total, the search
 * text and the keyboard controller. The system back button calls onDismiss.
 */
package com.example.sb

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Picks several products at once: each tap on a product counts it up by one, and the confirm
 * button hands on every picked product repeated by its count.
 */
@Composable
fun BulkSelectionScreen(
    products: List<Product>,
    onDismiss: () -> Unit,
    onProductsSelected: (List<Product>) -> Unit
) {
    BackHandler(onBack = onDismiss)
    // Holds one Pair per product in the order first tapped, because the click handler replaces an
    // existing entry by id instead of adding a second one.
    val selectedList = remember { mutableStateListOf<Pair<Product, Int>>() }
    // derivedStateOf recomputes the sum only when the list changes: one product tapped twice and
    // another once gives 3.
    val totalSelectedCount = remember { derivedStateOf { selectedList.sumOf { it.second } } }
    val searchText = remember { mutableStateOf("") }
    // Keyed by product id. Only the change in the value matters, because it relaunches that row's
    // LaunchedEffect.
    val clickAnimationTriggers = remember { mutableStateMapOf<String, Int>() }
    // Rebuilt only when a different products list is passed, so names are not normalized again on
    // every keystroke.
    val searchableProducts = remember(products) {
        products.map { SearchableProduct(it, it.productName.lowercase().trim()) }
    }
    // " МАС" and "мас" both become "мас". An empty query matches every product, because
    // contains("") is true.
    val query = searchText.value.lowercase().trim()
    val filteredProducts = searchableProducts.filter { it.normalizedProductName.contains(query) }.map { it.product }
    val keyboardController = LocalSoftwareKeyboardController.current

    Surface(modifier = Modifier.fillMaxSize()) {
        Column {
            // The object is built once per pair of callbacks and invoked on every recomposition.
            // It reads current values through the state objects it was given.
            remember(onProductsSelected, onDismiss) {
                SelectionRowContent(onProductsSelected, onDismiss, selectedList, totalSelectedCount, searchText, keyboardController)
            }()
            LazyColumn(modifier = Modifier.weight(1f)) {
                // ProductIdSelector must return a non-null key for every listed product, because
                // !! throws otherwise.
                items(filteredProducts, key = { ProductIdSelector(it)!! }) { product ->
                    val count = selectedList.firstOrNull { it.first.id == product.id }?.second ?: 0
                    val clickScale = remember { Animatable(1f) }
                    // The effect is keyed on the trigger value, so each tap cancels a running
                    // animation and starts ClickScaleAnimation again. It also starts once with a
                    // null key when the row first appears.
                    LaunchedEffect(clickAnimationTriggers[product.id]) {
                        ClickScaleAnimation(clickAnimationTriggers, product, clickScale).animate()
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .scale(clickScale.value)
                            .clickable {
                                // Matching is by id rather than by Pair equality. The first tap
                                // adds (product, 1) and each later tap stores the count plus one,
                                // so three taps give (product, 3).
                                val index = selectedList.indexOfFirst { it.first.id == product.id }
                                if (index == -1) selectedList.add(product to 1)
                                else selectedList[index] = product to selectedList[index].second + 1
                                // A missing entry counts as 0, so the first tap stores 1.
                                clickAnimationTriggers[product.id] = (clickAnimationTriggers[product.id] ?: 0) + 1
                            }
                            .padding(12.dp)
                    ) {
                        Text(product.productName, modifier = Modifier.weight(1f))
                        // Products that have not been picked show no count.
                        if (count > 0) Text("$count", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
