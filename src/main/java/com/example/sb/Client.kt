/*
 * Holds one client's id, name and whole-number discount as serializable data.
 */
package com.example.sb

import kotlinx.serialization.Serializable

/**
 * By default, the encoded field names are the property names.
 */
@Serializable
data class Client(val id: String, val name: String, val discount: Int)
