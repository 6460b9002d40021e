package com.lanlavo.fastsale.data.model

/** JSON-payload оффлайн КИ фактура с резервирания номер. */
data class OfflineCreditNoteInvoiceOutboxPayload(
    val request: CreateCreditNoteRequestDTO,
    val creditNoteNumber: String
)
