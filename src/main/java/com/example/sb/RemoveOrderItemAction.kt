/*
 * Removes an item from the current order by replacing the list with one lacking every entry whose
 * product id matches.
 */
package com.example.sb

import androidx.compose.runtime.MutableState

private class RemoveOrderItemAction(
    private val currentOrderItems: MutableState<List<OrderItem>>,
    private val item: OrderItem
) : () -> Unit {
    override fun invoke() {
        currentOrderItems.value = currentOrderItems.value.filterNot { it.product.id == item.product.id }
    }
}
