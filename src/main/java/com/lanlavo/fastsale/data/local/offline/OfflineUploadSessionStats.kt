package com.lanlavo.fastsale.data.local.offline

import com.lanlavo.fastsale.data.model.OfflineOutboxKind

/**
 * Статистика от сесия на качване на офлайн опашката.
 */
data class OfflineUploadSessionStats(
    val settledAmountBgn: Double = 0.0,
    /** Диапазони по вид Outbox. */
    val acctRanges: Map<OfflineOutboxKind, IntRange> = emptyMap(),
    /** Диапазони по `operationType`. */
    val opAcctRanges: Map<Int, IntRange> = emptyMap(),
    /** Номера на издадените фактури. */
    val issuedInvoiceNumbers: List<String> = emptyList(),
    val receivedInvoiceCount: Int = 0
)
