package com.lanlavo.fastsale.data.model

/** Предложен ред за заявка за трансфер: продажби за периода, наличности и предложено количество. */
data class TransferRequestSuggestLineDTO(
    val goodId: Int = 0,
    val code: String? = null,
    val name: String? = null,
    val measure1: String? = null,
    val totalSold: Double = 0.0,
    val daysWithSales: Int = 0,
    val avgPerDay: Double = 0.0,
    val currentQty: Double = 0.0,
    val sourceQty: Double? = null,
    val neededForCover: Double = 0.0,
    val suggestedQty: Double = 0.0
)

/** Предложение за заявка за трансфер от обект sourceObjectId към workObjectId. */
data class TransferRequestSuggestDTO(
    val workObjectId: Int = 0,
    val sourceObjectId: Int = 0,
    val analysisDays: Int = 0,
    val lines: List<TransferRequestSuggestLineDTO> = emptyList()
)
