package com.lanlavo.fastsale.data.model

/** Следващият свободен код за нова стока. */
data class NextGoodsCodeDTO(
    val code: String = ""
)

/** ДДС група. */
data class VatGroupDTO(
    val id: Int = 0,
    val name: String = "",
    val vatRatePercent: Double = 0.0
)

/** Мерна единица за избор. */
data class MeasureOptionDTO(
    val name: String = ""
)

/** Отговор при проверка на баркод за нова стока. */
data class BarcodeSuggestResponseDTO(
    val found: Boolean = false,
    val id: Int = 0,
    val suggestedName: String? = null,
    val suggestedDeleted: Boolean = false,
    val message: String? = null
)
