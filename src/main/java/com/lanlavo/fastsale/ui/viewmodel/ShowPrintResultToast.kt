/*
 * Shows a short toast that reports a fiscal print result.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast
import com.lanlavo.fiscal.FiscalPrintResult

internal suspend fun showPrintResultToast(ctx: Context, printResult: FiscalPrintResult) {
    // The result's own statusMessage is shown when present. Only a null message falls back to the
    // fixed success text.
    Toast.makeText(
        ctx,
        printResult.statusMessage ?: "Фискален бон + фактура: OK",
        Toast.LENGTH_SHORT
    ).show()
}
