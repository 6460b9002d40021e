package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.SessionSettlementEntry
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import java.time.Instant
import kotlin.math.abs

class OfflineRepository private constructor(private val context: Context) {
    private val dao: OfflineDao = OfflineDatabase.getInstance(context).offlineDao()
    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // Only the application context is kept, because the singleton outlives any
                // Activity. The second null check stops two threads from each creating an
                // instance.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Numery dokumentów sprzedaży z lokalnych kluczy paragonów fiskalnych
     * oraz z cache paragonów źródłowych.
     */
    suspend fun localFiscalBonSaleAccts(): Set<Int> {
        val fromOutbox = localFiscalBonSaleKeys().mapTo(mutableSetOf()) { it.second }
        val fromCache = OfflineFiscalSourceReceiptCache.cachedSaleDocumentNumbers(context)
        // The union merges numbers found in both sources.
        return fromOutbox + fromCache
    }

    /** Payment type label per settle document key from outbox settlements created in the given period. */
    suspend fun localSettlementPaymentTypesForPeriod(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String
    ): Map<Pair<Int, Int>, String> {
        val result = mutableMapOf<Pair<Int, Int>, String>()
        val settlements = dao.outboxByKinds(listOf("SETTLEMENT"))
        for (entity in settlements) {
            val request = runCatching { gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) }.getOrNull()
                ?: continue
            if (request.partnerId != partnerId) continue
            // An objectId of zero or less matches every object.
            if (objectId > 0 && request.objectId != objectId) continue
            val doc = request.documents.firstOrNull() ?: continue
            val createdDate = Instant.ofEpochMilli(entity.createdAtEpochMs)
                .atZone(java.time.ZoneId.systemDefault())
                .toLocalDate()
                .toString()
            // Dates compare as strings, so dateFrom and dateTo must be yyyy-MM-dd like
            // createdDate; then text order equals date order and both bounds are inclusive.
            // createdDate uses the device's time zone.
            if (createdDate < dateFrom || createdDate > dateTo) continue
            // Only operation types 2 and 16 are reported. Other documents in the request are never
            // looked at, because only the first one counts.
            if (doc.operationType != 2 && doc.operationType != 16) continue
            val (label, _) = paymentTypeLabel(request.paymentType)
            // If several settlements share a document key, the last one read sets the label.
            result[doc.operationType to doc.documentNumber] = label
        }
        return result
    }

    suspend fun localDocumentOperations(documentNumber: Int, operationType: Int): List<OperationDTO> {
        val kinds = OfflineOutboxKind.kindsForOperationLookup(operationType)
        val entity = dao.outboxByKinds(kinds.map { it.name }).firstOrNull { outbox ->
            outbox.clientAcct == documentNumber || parseOperationRows(outbox.payloadJson)
                ?.firstOrNull()
                ?.requestedAcct == documentNumber
        } ?: return emptyList()
        val rows = parseOperationRows(entity.payloadJson) ?: return emptyList()
        // A positive clientAcct is preferred for display. Otherwise the number the caller searched
        // for is used.
        val displayAcct = if (entity.clientAcct > 0) entity.clientAcct else documentNumber
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        val locationsById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        // Line ids start at 1 and follow the order of the payload rows.
        return rows.mapIndexed { index, row ->
            row.toOperationDto(
                documentNumber = displayAcct,
                lineId = index + 1,
                partner = row.partnerId?.let { partnersById[it] },
                objectName = locationsById[row.objectId]?.name,
                recordedAtEpochMs = entity.createdAtEpochMs
            )
        }
    }

    suspend fun localSaleDocumentMeta(
        documentNumber: Int,
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int
    ): SaleDocumentMetaDTO? {
        return localReportDocuments(reportKind, userRealTimeFilter, objectId)
            .firstOrNull { it.documentNumber == documentNumber }
    }

    private fun reportKindToOutboxKind(reportKind: OrdersViewModel.ReportsLoadKind): OfflineOutboxKind = when (reportKind) {
        OrdersViewModel.ReportsLoadKind.SALES -> OfflineOutboxKind.SALE
        OrdersViewModel.ReportsLoadKind.RECLAMATION -> OfflineOutboxKind.RECLAMATION
        OrdersViewModel.ReportsLoadKind.CREDIT_NOTE -> OfflineOutboxKind.CREDIT
        OrdersViewModel.ReportsLoadKind.DELIVERIES -> OfflineOutboxKind.DELIVERY
        OrdersViewModel.ReportsLoadKind.STORNO -> OfflineOutboxKind.STORNO
    }

    fun applySettlementToOpenDebtsCache(request: SettlePaymentsRequestDTO) {
        applySettlementToOpenDebtsCacheInternal(request)
    }

    /**
     * Zapisuje lokalne rozliczenia w nakładce sesji, sumując kwoty dla każdego dokumentu.
     */
    fun recordSessionSettlementOverlay(request: SettlePaymentsRequestDTO) {
        if (request.amount <= 0.0001) return
        val list = OfflineMasterDataCache.readSessionSettlementOverlay(context).toMutableList()
        var remaining = request.amount
        // The request amount is spread over the documents in list order, each capped by its own
        // amount. Example: 150 over documents of 100 and 80 records 100 and 50.
        for (doc in request.documents) {
            if (remaining <= 0.0001) break
            val cap = doc.amount ?: 0.0
            if (cap <= 0.0001) continue
            val apply = minOf(remaining, cap)
            remaining -= apply
            val idx = list.indexOfFirst { it.operationType == doc.operationType && it.documentNumber == doc.documentNumber }
            if (idx >= 0) {
                // Repeated settlements of one document add up in a single entry, so the overlay
                // keeps one row per key.
                list[idx] = list[idx].copy(amount = list[idx].amount + apply)
            } else {
                list += SessionSettlementEntry(doc.operationType, doc.documentNumber, apply)
            }
        }
        OfflineMasterDataCache.writeSessionSettlementOverlay(context, list)
    }

    private fun applySettlementToOpenDebtsCacheInternal(request: SettlePaymentsRequestDTO) {
        if (request.amount <= 0.0001) return
        var remaining = request.amount
        val list = OfflineMasterDataCache.readOpenDebts(context).toMutableList()
        for (doc in request.documents) {
            if (remaining <= 0.0001) break
            val cap = doc.amount ?: 0.0
            if (cap <= 0.0001) continue
            val apply = minOf(remaining, cap)
            remaining -= apply
            val idx = list.indexOfFirst {
                it.operationType == doc.operationType && it.documentNumber == doc.documentNumber
            }
            // A document missing from the cache still uses up its share of the amount before being
            // skipped.
            if (idx < 0) continue
            val d = list[idx]
            val newOpen = when {
                // A negative open amount moves up toward zero, so the settlement shrinks its size
                // in either sign.
                d.openAmount < 0 -> d.openAmount + apply
                else -> d.openAmount - apply
            }
            // Balances within 0.01 of zero count as paid, and the entry is dropped.
            if (abs(newOpen) <= 0.01) list.removeAt(idx) else list[idx] = d.copy(openAmount = newOpen)
        }
        OfflineMasterDataCache.writeOpenDebts(context, list)
    }

    private fun reapplySessionSettlementOverlay() {
        val overlay = OfflineMasterDataCache.readSessionSettlementOverlay(context)
        if (overlay.isEmpty()) return
        for (e in overlay) {
            if (e.amount <= 0.0001) continue
            // Each overlay entry becomes a one-document request whose cap equals the whole entry
            // amount. The zero partner, object and payment type are never read by the internal
            // apply.
            val fake = SettlePaymentsRequestDTO(
                partnerId = 0,
                objectId = 0,
                paymentType = 0,
                amount = e.amount,
                documents = listOf(
                    SettleDocumentRequestDTO(
                        operationType = e.operationType,
                        documentNumber = e.documentNumber,
                        amount = e.amount
                    )
                )
            )
            applySettlementToOpenDebtsCacheInternal(fake)
        }
        pruneSessionSettlementOverlay()
    }

}
