package com.lanlavo.fastsale.util

/** Начин на сканиране (`scanner_input_mode`): camera, builtin, bluetooth или none. */
object ScannerPreferences {
    fun defaultMode(): String = "camera"
}
