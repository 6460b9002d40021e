/*
 * Puts the Datecs mode check under an 18 second limit, so a check that hangs still ends with a
 * PrinterSetupResult.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun verifyDatecsWithTimeout(
    context: Context,
    sel: PrinterEntry
): com.lanlavo.fastsale.util.SettingsDiagnostics.PrinterSetupResult {
    // On timeout the check is cancelled and a failed result (false) with a timeout message is
    // returned.
    return withTimeoutOrNull(18_000L) {
        verifyDatecsMode(context, sel)
    } ?: com.lanlavo.fastsale.util.SettingsDiagnostics.PrinterSetupResult(
        false,
        "Таймаут при Datecs проверка."
    )
}
