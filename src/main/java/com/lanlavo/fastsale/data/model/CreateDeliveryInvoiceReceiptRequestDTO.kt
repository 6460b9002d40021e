package com.lanlavo.fastsale.data.model

/** Регистрация на получена фактура от доставчик по една или повече доставки. */
data class CreateDeliveryInvoiceReceiptRequestDTO(
    val objectId: Int = 0,
    val partnerId: Int = 0,
    val invoiceNumber: String = "",
    val invoiceDate: String? = null,
    val deliveries: List<InvoiceSaleRefDTO> = emptyList()
)
