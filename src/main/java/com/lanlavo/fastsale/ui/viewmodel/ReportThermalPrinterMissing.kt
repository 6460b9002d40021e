/*
 * Sends a fixed "no thermal printer configured" message to onFinished.
 */
package com.lanlavo.fastsale.ui.viewmodel

fun reportThermalPrinterMissing(onFinished: (String) -> Unit) {
    onFinished("Няма настроен терм принтер.")
}
