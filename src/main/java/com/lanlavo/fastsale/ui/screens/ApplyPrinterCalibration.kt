/*
 * Prints a code-page calibration test off the main thread. On success, it gives the matching saved
 * printer the DATECS ESC/POS profile and code page, then saves the whole list to preferences. The
 * busy, ok and message states are set only after the IO work returns.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyPrinterCalibration(
    printers: SnapshotStateList<PrinterEntry>,
    context: Context,
    sel: PrinterEntry,
    userPrefs: SharedPreferences,
    gson: Gson,
    printerSetupBusy: androidx.compose.runtime.MutableState<Boolean>,
    printerSetupOk: androidx.compose.runtime.MutableState<Boolean>,
    printerSetupMessage: androidx.compose.runtime.MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
        calibratePrinter(context, sel)
    }
    if (result.ok) {
        // The printer is found by id because its list element is replaced by a copy. If no entry
        // has that id, idx is -1 and nothing is changed or saved.
        val idx = printers.indexOfFirst { it.id == sel.id }
        if (idx >= 0) {
            // Assigning through the index replaces the element, so the SnapshotStateList notifies
            // its observers.
            printers[idx] = printers[idx].copy(
                escPosProfile = "DATECS",
                escPosCodePage = "CP1251_DATECS",
            )
            persistPrinters(userPrefs, gson, printers)
        }
    }
    // These states are set whether calibration succeeded or failed, so the message always shows
    // result.message.
    printerSetupBusy.value = false
    printerSetupOk.value = result.ok
    printerSetupMessage.value = result.message
}

/** Stored under "saved_printers_json" as a JSON list; the selected one under "default_printer_id". */
fun persistPrinters(userPrefs: SharedPreferences, gson: Gson, printers: List<PrinterEntry>) {
    // toList() hands Gson a plain copy of the current entries, and apply() writes to disk
    // asynchronously.
    userPrefs.edit().putString("saved_printers_json", gson.toJson(printers.toList())).apply()
}
