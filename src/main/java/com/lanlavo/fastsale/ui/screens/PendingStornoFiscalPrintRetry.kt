/*
 * An immutable value whose storno number, partner id and amount are all required.
 */
package com.lanlavo.fastsale.ui.screens

data class PendingStornoFiscalPrintRetry(
    val stornoDocNo: Int,
    val partnerId: Int,
    val recorded: Double
)
