package com.lanlavo.fastsale.data.local.offline

import java.util.Locale

/** Текст за ApplicationLog, когато Мениджърът няма sync-log: един ред с обобщение на сесията. */
object OfflineSyncLogMessage {

    /**
     * For example: "Офлайн синхронизация (пълна) · Склад 1 · Иван · разплащания 12.50 EUR ·
     * Продажба 5-8 · фактури 0000000010-0000000012 · получени фактури 1". Blank labels and empty
     * parts are left out.
     */
    fun build(
        operationLabel: String,
        deviceName: String,
        mode: OfflineSyncLogMode,
        stats: OfflineUploadSessionStats,
        currencyCode: String,
    ): String {
        val modeLabel = when (mode) {
            OfflineSyncLogMode.UPLOAD_ONLY -> "качване"
            OfflineSyncLogMode.FULL -> "пълна"
        }
        val parts = mutableListOf("Офлайн синхронизация ($modeLabel)")
        operationLabel.trim().takeIf { it.isNotEmpty() }?.let { parts += it }
        deviceName.trim().takeIf { it.isNotEmpty() }?.let { parts += it }
        if (stats.settledAmountBgn != 0.0) {
            parts += "разплащания " + String.format(Locale.US, "%.2f", stats.settledAmountBgn) + " " + currencyCode
        }
        stats.acctRanges.forEach { (kind, range) ->
            parts += OfflineSyncErrorMessage.kindLabel(kind) +
                if (range.first == range.last) " ${range.first}" else " ${range.first}-${range.last}"
        }
        if (stats.issuedInvoiceNumbers.isNotEmpty()) {
            val first = stats.issuedInvoiceNumbers.first()
            val last = stats.issuedInvoiceNumbers.last()
            parts += if (first == last) "фактура $first" else "фактури $first-$last"
        }
        if (stats.receivedInvoiceCount > 0) parts += "получени фактури ${stats.receivedInvoiceCount}"
        return parts.joinToString(" · ")
    }
}
