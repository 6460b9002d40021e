/*
 * Reports a print outcome in a toast, choosing the message by whether an error string is present.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

private suspend fun showThermalPrintResult(
    tradeErr: String?,
    ctx: Context,
) {
    // A null error shows a short toast and returns early, so nothing is logged.
    if (tradeErr == null) {
        val base = "\u0423\u0441\u043f\u0435\u0448\u0435\u043d \u043f\u0435\u0447\u0430\u0442"
        Toast.makeText(ctx, base, Toast.LENGTH_SHORT).show()
        return
    }
    Log.w("FastOrderPrint", tradeErr)
    // The error is logged first, then appended to a fixed message shown for the long duration.
    val warn =
        "\u0424\u0430\u043a\u0442\u0443\u0440\u0430\u0442\u0430 \u0435 \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u0430\u043d\u0430. \u0413\u0440\u0435\u0448\u043a\u0430 \u043f\u0440\u0438 \u0442\u044a\u0440\u0433\u043e\u0432\u0441\u043a\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442: $tradeErr"
    Toast.makeText(ctx, warn, Toast.LENGTH_LONG).show()
}
