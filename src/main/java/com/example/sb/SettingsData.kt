package com.example.sb

/**
 * What the settings screen saves to settings.json; Gson reads it back, and a missing or broken file
 * gives these defaults.
 */
data class SettingsData(
    val companyName: String = "",
    val agentName: String = "",
    val databaseUrl: String = "https://shop.example/table/products.php",
    val productDisplayField: String = "gs"
)
