package com.lanlavo.fastsale.data.model

/** Активните ценови правила (и обвивката, в която се пазят на диска). */
data class PriceRulesActiveCacheDTO(
    val rules: List<OfflinePriceRuleDTO> = emptyList()
)
