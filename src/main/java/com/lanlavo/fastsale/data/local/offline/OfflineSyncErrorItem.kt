package com.lanlavo.fastsale.data.local.offline

import com.lanlavo.fastsale.data.model.OfflineOutboxKind

/** Ред от екрана с грешки при синхронизация (запис от опашката със статус ERROR). */
data class OfflineSyncErrorItem(
    val id: Long,
    val kind: OfflineOutboxKind,
    val kindLabel: String,
    val documentLabel: String,
    val createdAtLabel: String,
    val summary: String,
    val technicalDetail: String,
    val suggestion: String,
    val discardWarning: String,
    val canAutoRenumber: Boolean,
    val needsRenumbering: Boolean,
    val invoiceGapHint: Boolean,
)
