package com.lanlavo.fastsale.data.model

/** Запис на фискален бон (ЕКАФП) към документ. */
data class RecordEcrReceiptRequestDTO(
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val receiptId: Long = 0,
    val receiptNumber: String? = null,
    val receiptDateTime: String? = null,
    val fiscalMemoryNumber: String? = null,
    val fiscalDeviceNumber: String? = null,
    val unp: String? = null
)
