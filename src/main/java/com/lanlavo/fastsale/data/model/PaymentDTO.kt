package com.lanlavo.fastsale.data.model

/** Неплатен документ на партньор от Мениджъра (за разплащане). */
data class PaymentDTO(
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val objectId: Int? = null,
    val date: String? = null,
    val endDate: String? = null,
    val openAmount: Double = 0.0
)
