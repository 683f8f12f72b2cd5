/*
 * Merges a batch of picked products into the order's item list, which is held in shared Compose
 * state, and then hides the bulk picker. Picks are grouped by product id, so repeated picks add
 * boxes to one existing line instead of creating duplicate lines.
 */
package com.example.sb

import androidx.compose.runtime.MutableState
import java.math.BigDecimal

class BulkProductSelectionHandler(
    private val discountPercentage: MutableState<String>,
    private val currentOrderItems: MutableState<List<OrderItem>>,
    private val showBulkSelection: MutableState<Boolean>
) : (List<Product>) -> Unit {
    override fun invoke(selectedProducts: List<Product>) {
        // A blank or non-numeric discount falls back to zero. It applies only to newly added
        // lines; existing lines keep their own discount.
        val discount = discountPercentage.value.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val updatedItems = currentOrderItems.value.toMutableList()
        // Each selection of the same product counts as one more box
        selectedProducts.groupBy { it.id }.forEach { (productId, products) ->
            val product = products.first()
            val existingItemIndex = updatedItems.indexOfFirst { it.product.id == productId }
            if (existingItemIndex != -1) {
                // Example: an item that already has 2 boxes and is picked three more times ends up
                // with 5 boxes.
                updatedItems[existingItemIndex] = updatedItems[existingItemIndex].copy(
                    boxQuantity = updatedItems[existingItemIndex].boxQuantity + products.size
                )
            } else {
                updatedItems.add(
                    OrderItem(
                        product,
                        products.size,
                        discount
                    )
                )
            }
        }
        currentOrderItems.value = updatedItems
        showBulkSelection.value = false
    }
}
