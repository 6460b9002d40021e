/*
 * Shows a short toast for a thermal print result. A null error means success, and any other value
 * is logged as a warning and included in the failure text.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

internal fun showThermalPrintResultToast(
    err: String?,
    ctx: Context
) {
    if (err == null) {
        Toast.makeText(
            ctx,
            "Успешен печат",
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Log.w("FastOrderPrint", err)
        Toast.makeText(
            ctx,
            "Грешка при печат: $err",
            Toast.LENGTH_SHORT
        ).show()
    }
}
