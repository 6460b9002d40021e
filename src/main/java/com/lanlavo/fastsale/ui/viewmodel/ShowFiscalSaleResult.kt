/*
 * Shows the print outcome as a long toast, prefixed with the document number.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

/** Грешка при печат на фискален бон. */
fun showFiscalSaleResult(
    ctx: Context,
    target: OrdersViewModel.SettlementFiscalSaleTarget,
    printResult: Result<Unit>,
) {
    val n = target.documentNumber
    // Uses the failure's message, or fixed fallback text when there is none.
    val msg = printResult.exceptionOrNull()?.message ?: "Грешка при фискален бон."
    Toast.makeText(ctx, "Док. № $n: $msg", Toast.LENGTH_LONG).show()
}
