/*
 * Picks the printer test by type: every type other than BLUETOOTH goes to the LAN test, and only
 * the Bluetooth test runs under a time limit.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runPrinterTest(sel: PrinterEntry, context: Context): String {
    if (sel.type != "BLUETOOTH") {
        return com.lanlavo.fastsale.util.SettingsDiagnostics.testLanPrinter(sel.address, sel.name)
    }
    val testTimeoutMs = 18_000L
    // If the Bluetooth test runs past 18 seconds it is cancelled, and a fixed timeout text is
    // returned in its place.
    return withTimeoutOrNull(testTimeoutMs) {
        runBluetoothPrinterTest(context, sel)
    } ?: "Таймаут при Bluetooth тест. Проверете принтера и DIP режима (Sw4)."
}
