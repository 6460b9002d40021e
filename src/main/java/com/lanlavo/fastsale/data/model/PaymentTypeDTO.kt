package com.lanlavo.fastsale.data.model

/** Вид плащане; paymentMethod: 1 в брой, 2 по сметка, 3 карта. */
data class PaymentTypeDTO(
    val id: Int = 0,
    val name: String = "",
    val paymentMethod: Int = 0
)
