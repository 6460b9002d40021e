package com.lanlavo.fastsale.ui.viewmodel

/** Документ, чакащ в офлайн опашката. */
data class PendingOrderUi(
    val id: Long,
    val kind: String,
    val operationType: Int,
    val documentNumber: Int,
    val createdAtEpochMs: Long,
    val error: String? = null,
)
