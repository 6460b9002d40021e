package com.lanlavo.fastsale.data.model

/** JSON-payload оффлайн фактура с резервирания номер. */
data class OfflineInvoiceOutboxPayload(
    val request: CreateInvoiceRequestDTO,
    val invoiceNumber: String
)
