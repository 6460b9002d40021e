/*
 * Builds and shares a diagnostic export, then turns off the exporting flag and puts any failure
 * message into Compose state for the UI.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.activity.ComponentActivity

internal suspend fun runDiagnosticExport(
    activity: ComponentActivity,
    diagnosticExporting: androidx.compose.runtime.MutableState<Boolean>,
    diagnosticExportError: androidx.compose.runtime.MutableState<String?>
) {
    val exportResult = com.lanlavo.fastsale.util.DiagnosticExport.buildAndShare(activity)
    diagnosticExporting.value = false
    // A success stores null, which clears any earlier error; a failure whose exception has no
    // message also stores null.
    diagnosticExportError.value = exportResult.exceptionOrNull()?.message
}
