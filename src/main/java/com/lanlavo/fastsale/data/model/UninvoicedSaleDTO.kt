package com.lanlavo.fastsale.data.model

/** Документ без фактура (или с получена фактура за доставки) за екрана за фактуриране. */
data class UninvoicedSaleDTO(
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val date: String = "",
    val total: Double = 0.0,
    val importer: String? = null,
    val branchOfficeName: String? = null,
    val transacDateTime: String? = null,
    val isLocal: Boolean = false,
    val invoiceNumber: String? = null,
    val invoiceReceived: Boolean = false,
    val settlementPaymentType: Int? = null
)
