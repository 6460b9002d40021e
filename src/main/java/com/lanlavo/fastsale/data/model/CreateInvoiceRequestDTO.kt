package com.lanlavo.fastsale.data.model

/** Издаване на фактура по един или повече документи на партньор. */
data class CreateInvoiceRequestDTO(
    val objectId: Int = 0,
    val partnerId: Int = 0,
    val sales: List<InvoiceSaleRefDTO> = emptyList(),
    val paymentType: Int = 0,
    val useSettlementPaymentType: Boolean = false,
    val invoiceNumber: String? = null,
    val allowOfflineNumberGaps: Boolean = false
)
