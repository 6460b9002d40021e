package com.lanlavo.fastsale.data.model

/** Документ в разплащане с платимата по него сума. */
data class SettleDocumentRequestDTO(
    val operationType: Int = 0,
    val documentNumber: Int = 0,
    val amount: Double? = null
)
