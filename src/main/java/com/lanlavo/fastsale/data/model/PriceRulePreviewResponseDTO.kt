package com.lanlavo.fastsale.data.model

/** Приложено ценово правило. */
data class PriceRuleAppliedDTO(
    val name: String = "",
    val priority: Int = 0
)

/** Резултат за един ред: цена, количество и отстъпка след правилата. */
data class PriceRulePreviewResponseDTO(
    val initialPrice: Double = 0.0,
    val finalPrice: Double = 0.0,
    val finalQtty: Double? = null,
    val finalDiscount: Double? = null,
    val appliedRules: List<PriceRuleAppliedDTO> = emptyList()
)

/** Резултатите по редове; stopMessage спира записа на документа. */
data class PriceRulePreviewBatchResponseDTO(
    val results: List<PriceRulePreviewResponseDTO> = emptyList(),
    val stopMessage: String? = null
)
