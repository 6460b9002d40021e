/*
 * Keeps a process-wide diagnostics log that DiagnosticExport later reads. start has to run first,
 * because append silently drops messages while no file is set. One lock guards both the file
 * reference and each append-and-trim step.
 */
package com.lanlavo.fastsale.util

import android.app.Application
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostics log file under [android.app.Application.getCacheDir]: one line for each start of the application and the
 * stack trace of any uncaught exception, trimmed to the last [MAX_LINES] lines.
 */
object DiagnosticLogBuffer {
    private const val TAG = "DiagnosticLog"
    const val MAX_LINES: Int = 2000

    private val lock = Any()
    private var logFile: File? = null

    fun start(application: Application) {
        val file = File(File(application.cacheDir, "diagnostics").apply { mkdirs() }, "diagnostic.log")
        val first = synchronized(lock) {
            // Calling start again with the same file does nothing. A different file is switched to
            // and logged, but the crash handler is installed only the first time.
            if (logFile == file) return
            (logFile == null).also { logFile = file }
        }
        append("=== process start ${application.packageName} ===")
        if (!first) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            append("UNCAUGHT in ${thread.name}: ${Log.getStackTraceString(error)}")
            previous?.uncaughtException(thread, error)
        }
    }

    private fun append(message: String) {
        val file = logFile ?: return
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        synchronized(lock) {
            file.appendText("$stamp $message".trimEnd() + "\n")
            val lines = file.readLines()
            // Trimming waits until the file has more than 2200 lines, then keeps the last 2000, so
            // the file is not rewritten on every append.
            if (lines.size > MAX_LINES + 200) file.writeText(lines.takeLast(MAX_LINES).joinToString("\n") + "\n")
        }
    }
}
