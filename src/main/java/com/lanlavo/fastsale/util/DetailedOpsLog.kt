/*
 * Writes timestamped diagnostic lines to a file in the cache directory, but only while a flag
 * stored in preferences is on. start has to run first: until it sets the file and loads the flag,
 * append and readForExport find no file and do nothing with it. All file reads and writes go
 * through one lock, while the on/off flag is an atomic that is read without locking. After each
 * write, the file is cut back to the newest MAX_LINES lines once it grows more than 200 past that.
 */
package com.lanlavo.fastsale.util

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Optional detailed operations log file under [android.app.Application.getCacheDir], trimmed to the last [MAX_LINES] lines.
 */
object DetailedOpsLog {
    private const val TAG = "DetailedOps"
    const val PREF_KEY = "detailed_ops_log_enabled"

    private val enabled = AtomicBoolean(false)

    private val lock = Any()
    private var started = false
    private var logFile: File? = null

    const val MAX_LINES: Int = 3000

    fun start(application: Application) {
        synchronized(lock) {
            // Later calls return here, so the preference is read only on the first start.
            if (started) return
            started = true
            val dir = File(application.cacheDir, "diagnostics").apply { mkdirs() }
            logFile = File(dir, "detailed_ops.log")
            enabled.set(isEnabledInPrefs(application))
            if (enabled.get()) {
                appendUnlocked("=== DetailedOpsLog active ${timestamp()} ===")
            }
        }
    }

    fun isEnabled(): Boolean = enabled.get()

    fun isEnabledInPrefs(context: Context): Boolean =
        AppUserPreferences.prefs(context).getBoolean(PREF_KEY, false)

    fun setEnabled(context: Context, value: Boolean) {
        AppUserPreferences.putBoolean(context, PREF_KEY, value)
        enabled.set(value)
        if (value) append("=== DetailedOpsLog ENABLED ===")
        else if (logFile != null) {
            // The disable marker is written directly because append would drop it now that the
            // flag is false.
            synchronized(lock) {
                logFile!!.appendText("${timestamp()} DetailedOpsLog DISABLED\n")
            }
        }
    }

    fun append(message: String) {
        // This check runs before taking the lock, so calls made before start or while disabled
        // return at once.
        if (!enabled.get() || logFile == null) return
        val line = "${timestamp()} $message"
        Log.d(TAG, message)
        synchronized(lock) { appendUnlocked(line) }
    }

    fun appendMs(label: String, ms: Long, extra: String = "") {
        val suffix = if (extra.isNotEmpty()) " | $extra" else ""
        append("$label: ${ms}ms$suffix")
    }

    fun settlementInvoice(message: String) {
        append("SettlementInvoice | $message")
    }

    fun readForExport(): String {
        val file = logFile
        if (file != null && file.exists()) {
            synchronized(lock) {
                val all = file.readLines()
                if (all.isEmpty()) return "(detailed ops log empty)"
                // Over MAX_LINES, only the newest MAX_LINES lines are returned, under a header
                // giving the full count.
                if (all.size <= MAX_LINES) return all.joinToString("\n")
                return "[truncated — last ${MAX_LINES} of ${all.size}]\n" +
                    all.takeLast(MAX_LINES).joinToString("\n")
            }
        }
        // With no file on disk, an enabled log reports as empty and a disabled one returns an
        // empty string.
        return if (enabled.get()) "(detailed ops log empty)" else ""
    }

    private fun appendUnlocked(line: String) {
        logFile!!.appendText(line.trimEnd() + "\n")
        trimIfNeededUnlocked()
    }

    private fun trimIfNeededUnlocked() {
        val f = logFile!!
        val lines = f.readLines()
        // The 200-line slack means a full file is rewritten about once per 200 appends, not on
        // every one; at 3201 lines it is cut to 3000.
        if (lines.size <= MAX_LINES + 200) return
        f.writeText(lines.takeLast(MAX_LINES).joinToString("\n") + "\n")
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
}
