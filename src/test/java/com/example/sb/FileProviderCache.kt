package com.example.sb

import androidx.core.content.FileProvider

/**
 * FileProvider keeps each authority's roots in a static cache, while Robolectric reuses its class
 * loader across tests and gives every test new data folders: tests that share files through it
 * start from an empty cache.
 */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
