package com.lanlavo.fastsale.data.model

/** Активно ценово правило. */
data class OfflinePriceRuleDTO(
    val id: Int = 0,
    val name: String = "",
    val formula: String = "",
    val priority: Int = 0
)
