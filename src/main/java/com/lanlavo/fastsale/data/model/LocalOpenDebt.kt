package com.lanlavo.fastsale.data.model

/** Неплатен (или частично платен) документ на партньор; endDate е падежът. */
data class LocalOpenDebt(
    val partnerId: Int = 0,
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val openAmount: Double = 0.0,
    val date: String = "",
    val endDate: String? = null
)
