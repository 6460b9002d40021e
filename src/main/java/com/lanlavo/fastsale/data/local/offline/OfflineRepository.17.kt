package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastsale.data.model.UninvoicedSaleDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentDirectionFilter
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentMethodFilter

class OfflineRepository private constructor(
    private val context: Context,
    internal val dao: OfflineDao,
) {
    /**
     * Yerel "Qəbul edilmiş fakturalar" siyahısı.
     *
     * Yerli outbox-da hələ göndərilməmiş, faktura açarı olan çatdırılma sənədləri.
     */
    suspend fun localReceivedDeliveryInvoices(
        partnerId: Int,
        objectId: Int,
    ): List<UninvoicedSaleDTO> {
        // A partner id of 0 or less never matches, so the list is empty.
        if (partnerId <= 0) {
            return emptyList()
        }
        val invoiceKeys = deliveryInvoiceKeys()
        if (invoiceKeys.isEmpty()) {
            return emptyList()
        }
        val locationsById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        // A blank or missing user name becomes null.
        val userName = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("user_name", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val result = ArrayList<UninvoicedSaleDTO>()
        // Rows already marked SENT are left out.
        val entities = dao.outboxByKinds(listOf("DELIVERY")).filter { it.status != "SENT" }
        for (entity in entities) {
            val rows = parseOperationRows(entity.payloadJson)
            if (rows.isNullOrEmpty()) {
                continue
            }
            val first = rows.first()
            // A null partner id counts as 0, so it never matches the positive partnerId checked
            // above. An objectId of 0 or less turns the object filter off.
            if ((first.partnerId ?: 0) != partnerId || (objectId > 0 && first.objectId != objectId)) {
                continue
            }
            // Sənəd nömrəsi: əvvəlcə outbox sətri, yoxdursa payload-dakı sorğu nömrəsi.
            val acct = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
            val operationType = entity.operationType.takeIf { it > 0 } ?: first.operationType
            // Only outbox documents whose (operationType, acct) pair has a delivery invoice key
            // are listed; the rest are skipped.
            val invoiceNumber = invoiceKeys[operationType to acct] ?: continue
            result.add(
                UninvoicedSaleDTO(
                    operationType,
                    acct,
                    first.date.take(10),
                    documentTotalFromRows(rows),
                    userName,
                    locationsById[first.objectId]?.name,
                    formatUserRealTime(entity.createdAtEpochMs),
                    isLocal = true,
                    invoiceNumber = invoiceNumber,
                )
            )
        }
        // Newest date first, comparing the date text, then ascending acct within the same date.
        return result.sortedWith(
            compareBy<UninvoicedSaleDTO> { it.date }.reversed().thenBy { it.acct }
        )
    }

    /**
     * Yerel "İstifadəçi hesabatları" faktura siyahısı.
     * Yerli outbox sənədləri, ən yenisi əvvəl.
     */
    suspend fun localReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
    ): List<SaleDocumentMetaDTO> {
        val since = effectiveReportsSinceEpochMs()
        return buildLocalOutboxReportDocuments(reportKind, userRealTimeFilter, objectId, since)
            .sortedByDescending { documentMetaEpochMs(it) }
    }

    /**
     * Hesabatın başlanğıc epoch ms-i.
     */
    private suspend fun effectiveReportsSinceEpochMs(): Long {
        // Offline kassa növbəsində gözləyən sətir varsa, onları FULL (bütün tarix) göstər.
        val pending = dao.pendingOutboxCount()
        // While any outbox row is still pending, the start is 0, so reports cover the full
        // history.
        if (pending > 0) {
            return 0L
        }
        // Yalnız barışıb qurtarmış sessiya: son növbəti başlanğıc.
        return OfflineMasterDataCache.reportsSessionSinceEpochMs(context)
    }

    suspend fun refreshReportsSessionAfterSync(objectId: Int, userId: Int) {
        val now = System.currentTimeMillis()
        // This resets the report session to now and then deletes outbox rows already sent.
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, now)
        OfflineTradeDocumentPrintCache.clearAll(context)
        dao.deleteSentOutbox()
    }

    /**
     * Yerel "Ödəniş hesabatları" siyahısı.
     */
    suspend fun localSettlementPaymentsReport(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        direction: SettlementPaymentDirectionFilter,
        paymentMethod: SettlementPaymentMethodFilter,
    ): List<SettlementPaymentReportDTO> {
        val since = effectiveReportsSinceEpochMs()
        return buildLocalSettlementPaymentRows(userRealTimeFilter, since)
            .filter { matchesSettlementFilters(it, direction, paymentMethod) }
            .sortedByDescending { documentMetaEpochMs(
                SaleDocumentMetaDTO(
                    operationType = it.operationType,
                    documentNumber = it.documentNumber,
                    userRealTime = it.userRealTime,
                )
            ) }
    }

    companion object {
        /**
         * There is one shared instance, and the constructor is private.
         */
        @Volatile
        private var instance: OfflineRepository? = null
    }
}
