package com.lanlavo.fastsale.data.model

/** Ред от продажба в екрана за разплащане (стока, количество, цена). */
data class SaleOrderItemDTO(
    val itemId: Int = 0,
    val quantity: Double = 0.0,
    val price: Double = 0.0
)
