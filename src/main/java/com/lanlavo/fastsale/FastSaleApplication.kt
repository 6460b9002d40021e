/*
 * Runs process-wide setup once per application start: user preferences first, then the diagnostic
 * log buffer and the operations log.
 */
package com.lanlavo.fastsale

import android.app.Application
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.DetailedOpsLog
import com.lanlavo.fastsale.util.DiagnosticLogBuffer

class FastSaleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppUserPreferences.ensureOnAppStart(this)
        DiagnosticLogBuffer.start(this)
        DetailedOpsLog.start(this)
    }
}
