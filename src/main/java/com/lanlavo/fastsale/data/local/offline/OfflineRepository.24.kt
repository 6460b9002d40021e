package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO

class OfflineRepository(
    private val context: Context,
    private val dao: OfflineDao,
    private val gson: Gson
) {

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
    }

    /**
     * Убираем local overlay только тогда, когда долг реально исчез из локального open-debts cache.
     */
    private fun pruneSessionSettlementOverlay() {
        val debts = OfflineMasterDataCache.readOpenDebts(context)
            .map { it.operationType to it.documentNumber }
            .toSet()
        val overlay = OfflineMasterDataCache.readSessionSettlementOverlay(context)
        // Keys are (operationType, documentNumber) pairs, so an empty open-debts cache clears the
        // whole overlay.
        val pruned = overlay.filter { (it.operationType to it.documentNumber) in debts }
        // Write back only when an entry was removed, so an unchanged overlay is never rewritten.
        if (pruned.size != overlay.size) {
            OfflineMasterDataCache.writeSessionSettlementOverlay(context, pruned)
        }
    }

    private suspend fun reapplyPendingSettlementsToOpenDebtsCache() {
        // SENT rows are skipped; a row whose payload parses to null is ignored.
        val rows = dao.outboxByKinds(listOf("SETTLEMENT")).filter { it.status != "SENT" }
        rows.forEach { row ->
            val request = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
            applySettlementToOpenDebtsCache(request)
        }
    }

    /**
     * Суммы ещё не отправленных расчётов из outbox, распределённые по документам.
     */
    private suspend fun settledAmountByDoc(): MutableMap<Pair<Int, Int>, Double> {
        val map = mutableMapOf<Pair<Int, Int>, Double>()
        dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status != "SENT" }
            .forEach { row ->
                val request = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
                // The request amount is split greedily across documents in list order: 150 over
                // documents of 100 and 80 gives 100 and 50.
                var remaining = request.amount
                request.documents.forEach { doc ->
                    if (remaining <= 0.0001) return@forEach
                    val need = doc.amount ?: 0.0
                    if (need <= 0.0001) return@forEach
                    val covered = minOf(remaining, need)
                    if (covered <= 0.0001) return@forEach
                    val key = doc.operationType to doc.documentNumber
                    map[key] = (map[key] ?: 0.0) + covered
                    remaining -= covered
                }
            }
        return map
    }

    /** Сумма локальных расчётов из outbox по документу и метка типа оплаты последнего из них. */
    suspend fun localSettlementForDocument(
        operationType: Int,
        documentNumber: Int,
        partnerId: Int = 0,
        objectId: Int? = null
    ): Pair<Double, String?>? {
        var total = 0.0
        var paymentTypeLabel: String? = null
        // Unlike the other outbox readers, SENT rows are not filtered out here.
        dao.outboxByKinds(listOf("SETTLEMENT"))
            .forEach { row ->
                val request = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java)
                    ?: return@forEach
                if (partnerId > 0 && request.partnerId != partnerId) return@forEach
                if (objectId != null && objectId > 0 && request.objectId != objectId) return@forEach
                if (request.documents.isEmpty()) {
                    return@forEach
                }
                val matchesDocument = request.documents.any {
                    it.documentNumber == documentNumber && it.operationType == operationType
                }
                if (!matchesDocument) return@forEach
                val label = paymentTypeLabel(request.paymentType).first
                var remaining = request.amount
                // Only entries for this document take from the remaining amount; other documents
                // in the request leave it unchanged.
                request.documents.forEach { document ->
                    if (remaining <= 0.0001) return@forEach
                    if (document.documentNumber != documentNumber || document.operationType != operationType) return@forEach
                    val need = document.amount ?: 0.0
                    if (need <= 0.0001) return@forEach
                    val covered = minOf(remaining, need)
                    if (covered <= 0.0001) return@forEach
                    total += covered
                    remaining -= covered
                    // The label comes from the last row that covered something, in outbox order.
                    paymentTypeLabel = label
                }
            }
        // Returns null only when nothing was covered and no label was set.
        if (total <= 0.0001 && paymentTypeLabel.isNullOrBlank()) return null
        return total to paymentTypeLabel
    }

    suspend fun findInvoicePaymentTypeId(operationType: Int, documentNumber: Int): Int? {
        dao.outboxByKinds(listOf("INVOICE"))
            .forEach { row ->
                val payload = gson.fromJson(row.payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: return@forEach
                payload.request.sales.firstOrNull {
                    it.operationType == operationType && it.documentNumber == documentNumber
                } ?: return@forEach
                val paymentTypeId = payload.request.paymentType
                // The first invoice that contains the document decides; a non-positive payment
                // type returns null without checking later rows.
                if (paymentTypeId > 0) return paymentTypeId
                return null
            }
        return null
    }

    suspend fun pendingInvoiceDocKeys(kind: String): Set<Pair<Int, Int>> {
        return when (kind) {
            "deliveries" -> deliveryInvoiceKeys().keys
            else -> saleInvoiceKeys().keys
        }
    }

    suspend fun findPendingSaleInvoiceNumber(operationType: Int, documentNumber: Int): String? {
        return saleInvoiceKeys()[operationType to documentNumber]
    }

}
