/*
 * Serializable product record whose numeric values arrive as nullable strings; OrderItem parses
 * weight and price itself.
 */
package com.example.sb

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The product_name key is mapped for both kotlinx.serialization and Gson.
 */
@Serializable
data class Product(
    val id: String,
    @SerialName("product_name") @SerializedName("product_name") val productName: String,
    val weight: String?,
    val unit: String?,
    val quantity: String?,
    val supplier: String,
    val gs: String?,
    val nn: String?,
    val ps:String?,
    val dv:String?,
    val hd:String?,
    val sr:String?,
    val price: String?,
    val sum1: String?,
    val sum2: String?,
    val sum3: String?,
    val sum4: String?,
    val sum5: String?
    )
