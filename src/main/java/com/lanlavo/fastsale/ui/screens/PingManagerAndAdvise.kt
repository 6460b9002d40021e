/*
 * Pings the manager API at the entered IP and port. If the summary reports an OK connection or a
 * responding server, catalog and device advice is appended to it. Any database name that comes
 * back with the advice is written to the UI state on the main thread. It returns the text to
 * display.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pingManagerAndAdvise(
    context: Context,
    managerIp: androidx.compose.runtime.MutableState<String>,
    managerPort: androidx.compose.runtime.MutableState<String>,
    managerDatabaseName: androidx.compose.runtime.MutableState<String>,
): String {
    val summary = SettingsDiagnostics.pingManagerApi(
        managerIp.value,
        managerPort.value,
        context,
    )
    // The status is found only by matching these exact phrases in the summary text.
    val ok = summary.contains("Връзката е ОК")
    val serverOk = summary.contains("Сървърът отговаря")
    // If neither phrase appears, the plain ping summary is returned without advice.
    if (!ok && !serverOk) return summary
    val (text, dbName) = SettingsDiagnostics.appendCatalogDeviceAdvice(
        context,
        summary,
        managerIp.value,
        managerPort.value,
    )
    // A null or blank name leaves the current database field unchanged.
    if (!dbName.isNullOrBlank()) {
        withContext(Dispatchers.Main) {
            applyDatabaseNameOnMain(dbName, managerDatabaseName)
        }
    }
    return text
}
