/*
 * Line item that parses box weight and unit price from the product's string fields and derives
 * discounted prices rounded to two decimals.
 */
package com.example.sb

import java.math.BigDecimal
import java.math.RoundingMode

data class OrderItem(
    val product: Product,
    var boxQuantity: Int,
    val discount: BigDecimal
){
    val weightPerBox: BigDecimal?
        get() = product.weight?.toBigDecimalOrNull()

    val pricePerUnit: BigDecimal?
        get() = product.price?.toBigDecimalOrNull()

    val pricePerKgAfterDiscount: BigDecimal
        get() {
            val originalPrice = pricePerUnit ?: BigDecimal.ZERO
            // Discount is a percentage, so 15 gives 1 - 0.15 = 0.85; a missing or unparseable
            // price counts as zero.
            val discountMultiplier = BigDecimal.ONE.subtract(discount.divide(BigDecimal("100"), 10, RoundingMode.HALF_UP))

            return originalPrice.multiply(discountMultiplier).setScale(2, RoundingMode.HALF_UP)
        }

    /**
     * For example, 10.00 × 0.85 = 8.50 per kg, then × 2 kg per box × 3 boxes = 51.00; a missing
     * weight makes the total zero.
     */
    val totalPrice: BigDecimal
        get() {
            val quantity = weightPerBox ?: BigDecimal.ZERO
            return pricePerKgAfterDiscount.multiply(quantity)
                .multiply(BigDecimal.valueOf(boxQuantity.toLong()))
                .setScale(2, RoundingMode.HALF_UP)
        }

}
