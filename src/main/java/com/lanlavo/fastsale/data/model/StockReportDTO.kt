package com.lanlavo.fastsale.data.model

/** Ред от справката за наличност, оценен по продажната цена на обекта. */
data class StockReportRowDTO(
    val goodId: Int = 0,
    val itemCode: String? = null,
    val itemBarcode: String? = null,
    val itemName: String? = null,
    val measure: String? = null,
    val quantity: Double = 0.0,
    val salePrice: Double = 0.0,
    val stockValue: Double = 0.0
)

/** Справка за наличност на обект. */
data class StockReportDTO(
    val objectId: Int = 0,
    val totalValue: Double = 0.0,
    val rows: List<StockReportRowDTO> = emptyList()
)
