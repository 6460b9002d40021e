/*
 * Shows a fixed message in a short toast; unlike the error and result helpers, it writes nothing
 * to the log.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

private suspend fun showThermalPrintStarted(ctx: Context) {
    val m =
        "\u041f\u0440\u0438\u043d\u0442\u0438\u0440\u0430\u043d\u0435 \u0444\u0430\u043a\u0442\u0443\u0440\u0430 + \u0442\u044a\u0440\u0433\u043e\u0432\u0441\u043a\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u2026"
    Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()
}
