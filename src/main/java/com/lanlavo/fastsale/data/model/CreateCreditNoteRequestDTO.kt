package com.lanlavo.fastsale.data.model

/** Кредитно известие (фактура) към документ creditNote, свързано с фактурата на продажбата. */
data class CreateCreditNoteRequestDTO(
    val objectId: Int = 0,
    val partnerId: Int = 0,
    val creditNote: InvoiceSaleRefDTO = InvoiceSaleRefDTO(),
    val relatedInvoiceNumber: String = "",
    val relatedInvoiceDate: String? = null,
    val sourceSaleDocumentNumber: Int = 0,
    val paymentType: Int = 0,
    val useSettlementPaymentType: Boolean = false,
    val creditNoteNumber: String? = null,
    val allowOfflineNumberGaps: Boolean = false
)
