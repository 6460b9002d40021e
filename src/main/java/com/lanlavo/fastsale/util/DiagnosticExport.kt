/*
 * Gathers the diagnostics logs into one timestamped text file and opens the system share chooser
 * for it. The file is built and written on the IO dispatcher. The content URI and the chooser
 * intent are then made on the caller's context. Any exception on either side comes back as a
 * failed Result instead of being thrown.
 */
package com.lanlavo.fastsale.util

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds one text file from the diagnostics logs under cacheDir/diagnostics (DiagnosticLogBuffer's
 * diagnostic.log and DetailedOpsLog) and hands it to the share sheet.
 */
object DiagnosticExport {
    suspend fun buildAndShare(activity: Activity): Result<Unit> = runCatching {
        val file = withContext(Dispatchers.IO) {
            val dir = File(activity.cacheDir, "diagnostics").apply { mkdirs() }
            // The stamp both heads the text and names the file, so two exports in the same second
            // write the same file.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val text = buildString {
                appendLine("FastSale diagnostics $stamp")
                appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                appendLine()
                appendLine("=== diagnostic.log ===")
                val log = File(dir, "diagnostic.log")
                appendLine(if (log.exists()) log.readText() else "(empty)")
                appendLine("=== detailed_ops.log ===")
                appendLine(DetailedOpsLog.readForExport().ifEmpty { "(off)" })
            }
            File(dir, "fastsale_diagnostics_$stamp.txt").apply { writeText(text) }
        }
        // The authority must match the app's declared FileProvider, and that provider must share
        // this cache path, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, "Изпрати диагностика"))
    }
}
