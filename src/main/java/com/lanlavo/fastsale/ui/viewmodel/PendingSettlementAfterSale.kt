package com.lanlavo.fastsale.ui.viewmodel

/** Плащане, което екранът за разплащания да подготви след продажба. */
data class PendingSettlementAfterSale(
    val partnerId: Int,
    val documentNumber: Int,
    val amountText: String,
    val operationType: Int,
    val returnToOrdersAfter: Boolean = false,
)
