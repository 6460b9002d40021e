/*
 * Logs the error as a warning under the FastOrderPrint tag, then shows it after a fixed prefix in
 * a long toast.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

private suspend fun showThermalPrintError(
    ctx: Context,
    invoiceErr: String,
) {
    Log.w("FastOrderPrint", invoiceErr)
    Toast.makeText(
        ctx,
        "\u0413\u0440\u0435\u0448\u043a\u0430 \u043f\u0440\u0438 \u043f\u0435\u0447\u0430\u0442 \u043d\u0430 \u0444\u0430\u043a\u0442\u0443\u0440\u0430: $invoiceErr",
        Toast.LENGTH_LONG,
    ).show()
}
