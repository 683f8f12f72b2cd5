package com.example.sb

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Confirms a bulk selection: expands each product by its selected count, reports the result, then
 * closes the selection.
 */
class SelectionConfirmClick(
    private val selectedList: SnapshotStateList<Pair<Product, Int>>,
    private val onProductsSelected: (List<Product>) -> Unit,
    private val onDismiss: () -> Unit
): () -> Unit {
    override fun invoke() {
        // Each product is repeated as many times as it was selected
        val productsToReturn = selectedList.flatMap { (product, count) -> List(count) { product } }
        // Reported before dismissing, so the receiver gets the list while the selection is still
        // open.
        onProductsSelected(productsToReturn)
        onDismiss()
    }
}
