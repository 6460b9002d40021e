package com.lanlavo.fastsale.data.model

/** Ред от справката за плащания. */
data class SettlementPaymentReportDTO(
    val id: Int = 0,
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val partnerId: Int = 0,
    val partnerName: String = "",
    val amount: Double = 0.0,
    val paymentTypeId: Int = 0,
    val paymentTypeName: String = "",
    val paymentMethod: Int = 0,
    val userRealTime: String? = null
)
