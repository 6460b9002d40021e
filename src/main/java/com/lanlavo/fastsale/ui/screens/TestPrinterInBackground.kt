/*
 * Runs the printer test on the IO dispatcher, then ends the testing flag and stores the result
 * text and the derived success flag in Compose state.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testPrinterInBackground(
    sel: PrinterEntry,
    context: Context,
    printerTesting: androidx.compose.runtime.MutableState<Boolean>,
    printerTestOk: androidx.compose.runtime.MutableState<Boolean>,
    printerTestMessage: androidx.compose.runtime.MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        runPrinterTest(sel, context)
    }
    // This is set only after the result arrives, so the flag stays on for the whole test,
    // including a timed-out one.
    printerTesting.value = false
    // A successful test message starts with "Свързано"
    printerTestOk.value = result.startsWith("Свързано")
    printerTestMessage.value = result
}
