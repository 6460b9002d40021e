package com.lanlavo.fastsale.device

/**
 * RetrofitClient reads device credentials from this same prefs file.
 */
private const val PREFS_NAME = "app_settings"

private const val KEY_DEVICE_ID = "device_id"

private const val KEY_INSTALL_ID = "install_id"
