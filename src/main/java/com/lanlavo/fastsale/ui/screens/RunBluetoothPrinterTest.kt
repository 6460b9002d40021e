/*
 * Runs the Bluetooth test for one selected printer entry, passing its resolved protocol and code
 * page, and returns the test's text unchanged.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

internal suspend fun runBluetoothPrinterTest(
    context: Context,
    sel: PrinterEntry
): String {
    return com.lanlavo.fastsale.util.SettingsDiagnostics.testBluetoothPrinter(
        context,
        sel.address,
        sel.resolvedProtocol(),
        sel.resolvedCodePage(),
        sel.name
    )
}
