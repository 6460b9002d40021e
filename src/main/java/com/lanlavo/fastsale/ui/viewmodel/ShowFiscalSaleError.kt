/*
 * Shows a fiscal sale failure as a long toast, prefixed with the document number.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

fun showFiscalSaleError(ctx: Context, target: OrdersViewModel.SettlementFiscalSaleTarget, err: Throwable) {
    val n = target.documentNumber
    // Uses fixed text when the throwable has no message.
    Toast.makeText(
        ctx,
        "Док. № $n: ${err.message ?: "Няма редове за фискален бон."}",
        Toast.LENGTH_LONG,
    ).show()
}
