package com.lanlavo.fastsale.data.model

/** Разплащане на партньор: сумата се разпределя по документите в реда им. */
data class SettlePaymentsRequestDTO(
    val partnerId: Int = 0,
    val objectId: Int = 0,
    val userId: Int = 0,
    val amount: Double = 0.0,
    val paymentType: Int = 0,
    val documents: List<SettleDocumentRequestDTO> = emptyList(),
    val paymentDate: String? = null,
    val transactionNumber: String? = null
)
