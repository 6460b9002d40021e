/*
 * Shows a short toast as thermal printing starts. The dual-copy flag selects the text that
 * mentions an original plus a copy.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal fun showThermalPrintingToast(
    isDualCopyPrint: Boolean,
    ctx: Context
) {
    val prText = if (isDualCopyPrint) {
        "Принтиране (Оригинал + Копие)…"
    } else {
        "Принтиране…"
    }
    Toast.makeText(
        ctx,
        prText,
        Toast.LENGTH_SHORT
    ).show()
}
