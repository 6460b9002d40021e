package com.lanlavo.fastsale.data.model

/** Фискалният бон на изходния документ (за сторно). */
data class FiscalSourceReceiptDTO(
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val receiptNumber: String? = null,
    val receiptDateTime: String? = null,
    val fiscalMemoryNumber: String? = null,
    val fiscalDeviceNumber: String? = null,
    val unp: String? = null
)
