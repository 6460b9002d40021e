/*
 * Shows a short toast whose fixed text is chosen by invoiceOnlyOnFu.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal suspend fun showSettlementInvoiceToast(ctx: Context, invoiceOnlyOnFu: Boolean) {
    Toast.makeText(
        ctx,
        if (invoiceOnlyOnFu) "Фактура от ФУ…" else "Фискален бон + фактура…",
        Toast.LENGTH_SHORT
    ).show()
}
