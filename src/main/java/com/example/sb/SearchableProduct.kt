/*
 * Pairs a product with a separately stored normalized form of its name.
 */
package com.example.sb

data class SearchableProduct(
    val product: Product,
    val normalizedProductName: String
)
