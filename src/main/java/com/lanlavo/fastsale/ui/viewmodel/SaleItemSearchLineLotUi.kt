package com.lanlavo.fastsale.ui.viewmodel

/** Партида на стоката в намерена продажба. */
data class SaleItemSearchLineLotUi(
    val lot: String? = null,
    val quantity: Double? = null,
    val endDate: String? = null,
    val productionDate: String? = null,
    val serialNo: String? = null,
    val storageLocation: String? = null,
)
