package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class OfflineRepository private constructor(private val context: Context) {
    private val dao = OfflineDatabase.get(context).offlineDao()

    private suspend fun buildLocalOutboxReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
        sinceMs: Long,
        ignoreUserRealTimeFilter: Boolean = false
    ): List<SaleDocumentMetaDTO> {
        val outboxKind = reportKindToOutboxKind(reportKind) ?: return emptyList()
        // Reclamation reports also cover credit entries still waiting in the outbox.
        val kindNames = when (reportKind) {
            OrdersViewModel.ReportsLoadKind.RECLAMATION ->
                listOf("RECLAMATION", "CREDIT")

            else -> listOf(outboxKind.name)
        }
        // Rows already SENT are skipped; a sinceMs of zero or less disables the age cutoff.
        val rows = dao.outboxByKinds(kindNames).filter { entity ->
            entity.status != "SENT" &&
                (sinceMs <= 0L || entity.createdAtEpochMs >= sinceMs)
        }
        // Lookups are built once here, not per row inside the mapping.
        val settledAmountByDoc = settledAmountByDoc()
        val saleInvoiceKeysForCn = saleInvoiceKeys()
        val deliveryKeysForCn = deliveryInvoiceKeys()
        val creditMetaByDoc = creditNoteInvoiceMetaByDoc()
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        return rows.mapNotNull { entity ->
            if (!ignoreUserRealTimeFilter &&
                !matchesUserRealTimeFilter(entity.createdAtEpochMs, userRealTimeFilter)
            ) {
                return@mapNotNull null
            }
            val kinds = parseOperationRows(entity.payloadJson)
            if (kinds.isNullOrEmpty()) return@mapNotNull null
            // Header fields such as object, partner, date and source document come from the first
            // row only; the total comes from all rows.
            val kind = kinds.first()
            if (objectId > 0 && kind.objectId != objectId) return@mapNotNull null
            // The entry's own account wins when positive; otherwise the first payload row's
            // account is used, and with neither the entry is dropped.
            val objAcct = (entity.clientAcct.takeIf { it > 0 } ?: kind.requestedAcct) ?: return@mapNotNull null
            val operationType = entity.operationType.takeIf { it > 0 } ?: kind.operationType
            val partnerId = kind.partnerId ?: 0
            val partner = partnersById[partnerId]
            val documentTotal = documentTotalFromRows(kinds)
            val key = operationType to objAcct
            val payerName = partner?.company
            val userRealTimeText = formatUserRealTime(entity.createdAtEpochMs)
            val cnMeta = creditMetaByDoc[key]
            when (reportKind) {
                OrdersViewModel.ReportsLoadKind.CREDIT_NOTE -> if (cnMeta == null) return@mapNotNull null
                // Reclamation lists both kinds, so a credit entry with credit-note metadata
                // appears only under CREDIT_NOTE and one without it only here.
                OrdersViewModel.ReportsLoadKind.RECLAMATION -> if (cnMeta != null) return@mapNotNull null
                else -> Unit
            }
            val saleSrcDocId = kind.srcDocId?.takeIf { it > 0 }
            // Invoice of the source sale (or delivery) document a credit note refers to.
            val saleInvoiceKeyForCn =
                if (reportKind == OrdersViewModel.ReportsLoadKind.CREDIT_NOTE && saleSrcDocId != null) {
                    // The source invoice is looked up under operation type 2 first, then 16; a
                    // match under 2 wins.
                    saleInvoiceKeysForCn[2 to saleSrcDocId]
                        ?: saleInvoiceKeysForCn[16 to saleSrcDocId]
                } else {
                    null
                }
            val effectiveInvoiceKey = when {
                cnMeta != null -> cnMeta.first
                key in saleInvoiceKeysForCn -> saleInvoiceKeysForCn[key]
                key in deliveryKeysForCn -> deliveryKeysForCn[key]
                else -> null
            }
            val invoiced = !effectiveInvoiceKey.isNullOrBlank()
            val settled = settledAmountByDoc[key] ?: 0.0
            SaleDocumentMetaDTO(
                operationType = operationType,
                objAcct = objAcct,
                invoiced = invoiced,
                invoiceKey = effectiveInvoiceKey,
                remAmount = (documentTotal - settled).coerceAtLeast(0.0),
                creditNoteKey = cnMeta?.second ?: saleInvoiceKeyForCn,
                creditNoteDate = cnMeta?.third,
                documentDate = kind.date.take(10),
                payerId = partnerId,
                payerName = payerName,
                userRealTime = userRealTimeText,
                amount = documentTotal
            )
        }
    }

    private fun documentMetaEpochMs(doc: SaleDocumentMetaDTO): Long {
        doc.userRealTime?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            runCatching {
                // Both 'T' and space separators are accepted; anything past seconds is cut off
                // before parsing.
                java.time.LocalDateTime.parse(raw.replace('T', ' ').take(19), fmt)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }.getOrNull()?.takeIf { it > 0L }?.let { return it }
        }
        // Falls back to the document day at local midnight; a missing or unparseable day yields 0.
        val day = doc.documentDate?.trim()?.take(10).orEmpty()
        if (day.length < 10) return 0L
        return runCatching {
            LocalDate.parse(day)
                .atStartOfDay(java.time.ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrDefault(0L)
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock so concurrent callers share one instance; the
                // application context avoids holding a shorter-lived one.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
