package com.lanlavo.fastsale.data.model

/** Заглавие на документ (продажба, доставка, сторно, КИ) за справките и разплащането. */
data class SaleDocumentMetaDTO(
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val documentDate: String? = null,
    val userRealTime: String? = null,
    val partnerId: Int = 0,
    val partnerName: String? = null,
    val documentTotal: Double = 0.0,
    val openAmount: Double = 0.0,
    val hasInvoice: Boolean = false,
    val isInvoice: Boolean = false,
    val invoiceNumber: String? = null,
    val relatedInvoiceNumber: String? = null,
    val relatedInvoiceDate: String? = null,
    val hasFiscalBon: Boolean = false
)

/** A document counts as invoiced when it is flagged so or carries an invoice number. */
fun isInvoiced(doc: SaleDocumentMetaDTO): Boolean =
    doc.hasInvoice || doc.isInvoice || !doc.invoiceNumber.isNullOrBlank()
