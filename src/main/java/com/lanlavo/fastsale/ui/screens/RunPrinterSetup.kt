/*
 * Runs the time-limited calibration print and publishes its outcome to the UI states. On success,
 * it opens the code-page pick dialog, preselected with the first code page's mark.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fiscal.ThermalEscPosProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runPrinterSetup(
    context: Context,
    sel: PrinterEntry,
    printerSetupBusy: androidx.compose.runtime.MutableState<Boolean>,
    printerSetupOk: androidx.compose.runtime.MutableState<Boolean>,
    printerSetupMessage: androidx.compose.runtime.MutableState<String>,
    pendingCodePageMark: androidx.compose.runtime.MutableState<String>,
    showCodePagePickDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        // A timeout comes back as ok=false, so in that case no dialog opens.
        calibratePrinterWithTimeout(context, sel)
    }
    printerSetupBusy.value = false
    printerSetupOk.value = result.ok
    printerSetupMessage.value = result.message
    // Тестовата лента е заредена — нека склададжията избере каква КОРЕКТНА линия е изписана
    if (result.ok) {
        // codePages must not be empty, because first() throws on an empty list.
        pendingCodePageMark.value = ThermalEscPosProfile.codePages.first().calibrateMark
        showCodePagePickDialog.value = true
    }
}
