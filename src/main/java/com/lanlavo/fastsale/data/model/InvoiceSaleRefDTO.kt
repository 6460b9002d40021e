package com.lanlavo.fastsale.data.model

/** Препратка към документ (вид операция + номер) във фактура, КИ или разплащане. */
data class InvoiceSaleRefDTO(
    val operationType: Int = 0,
    val documentNumber: Int = 0
)
