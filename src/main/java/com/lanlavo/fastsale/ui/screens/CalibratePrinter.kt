/*
 * Prints a code-page calibration test to the printer at sel's type and address; the shown callers
 * run it on Dispatchers.IO.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.util.SettingsDiagnostics

fun calibratePrinter(context: Context, sel: PrinterEntry): SettingsDiagnostics.PrinterSetupResult {
    return SettingsDiagnostics.printCodePageCalibration(context, sel.type, sel.address)
}
