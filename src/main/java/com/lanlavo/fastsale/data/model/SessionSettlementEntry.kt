package com.lanlavo.fastsale.data.model

/** Сума, платена по документ в текущата сесия (оверлей върху кеша на задълженията). */
data class SessionSettlementEntry(
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val amount: Double = 0.0
)
