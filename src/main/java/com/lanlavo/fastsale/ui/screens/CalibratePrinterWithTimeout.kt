/*
 * Runs calibratePrinter with a 45-second limit. If the limit is reached, it returns a failed
 * result with a timeout message.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.util.SettingsDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

suspend fun calibratePrinterWithTimeout(
    context: Context,
    sel: PrinterEntry,
): SettingsDiagnostics.PrinterSetupResult {
    // The job runs in its own scope, so it is not a child of the caller. runInterruptible lets
    // cancel() interrupt the thread the call blocks.
    val job = CoroutineScope(Dispatchers.IO).async { runInterruptible { calibratePrinter(context, sel) } }
    val result = try {
        withTimeoutOrNull(45_000L) { job.await() }
    } finally {
        // This runs on a timeout and also when the caller is cancelled, so the calibration is not
        // left running.
        if (!job.isCompleted) job.cancel()
    }
    return result ?: SettingsDiagnostics.PrinterSetupResult(
        false,
        "Таймаут при печат на теста за кирилица.",
    )
}
