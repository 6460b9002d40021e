package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastsale.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.util.DetailedOpsLog

class OfflineRepository private constructor(private val context: Context) {
    internal val dao: OfflineDao = Room.databaseBuilder(context, AppDatabase::class.java, "offline_fastsales.db")
        .fallbackToDestructiveMigration()
        .build()
        .offlineDao()
    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is stored so the process-wide singleton does not hold on
                // to an Activity; the second null check stops two threads from each building a
                // database.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    /** Drops the electronic delivery flag from the client's pending outbox operations (first row only). */
    suspend fun clearElectronicDeliveryFlag(operationType: Int, clientAcct: Int) {
        if (operationType <= 0 || clientAcct <= 0) return
        val kind = OfflineOutboxKind.fromOperationType(operationType)
        for (entity in dao.outboxByKinds(listOf(kind.name))) {
            if (entity.clientAcct != clientAcct) continue
            val rows = parseOperationRows(entity.payloadJson) ?: continue
            // Payloads with no flagged row are left as they are, so they are not rewritten.
            if (rows.none { it.electronicDelivery == true }) continue
            val updated = rows.mapIndexed { index, row ->
                if (index == 0) row.copy(electronicDelivery = null) else row
            }
            dao.updateOutboxPayload(entity.id, gson.toJson(updated))
        }
    }

    suspend fun enqueueSettlement(request: SettlePaymentsRequestDTO) {
        val entity = OfflineOutboxEntity(
            kind = "SETTLEMENT",
            operationType = 0,
            documentNumber = 0,
            payloadJson = gson.toJson(request)
        )
        insertOutboxAndBackup(entity)
        // The outbox row is written before the open debts cache is adjusted.
        applySettlementToOpenDebtsCache(request)
    }

    suspend fun pendingSettlementAmountsByDoc(): Map<Pair<Int, Int>, Double> = settledAmountByDoc()

    suspend fun enqueueFiscalEcrReceipt(request: RecordEcrReceiptRequestDTO) {
        OfflineFiscalSourceReceiptCache.saveFromEcrRecord(context, request)
        val entity = OfflineOutboxEntity(
            kind = "FISCAL_ECR",
            operationType = request.operationType,
            documentNumber = request.documentNumber,
            payloadJson = gson.toJson(request)
        )
        insertOutboxAndBackup(entity)
    }

    suspend fun localFiscalSourceReceipt(operationType: Int, documentNumber: Int): FiscalSourceReceiptDTO? {
        if (documentNumber <= 0) return null
        // A cache hit returns at once. Otherwise the first queued ECR record that matches and has
        // a positive receipt id is written back to the cache and returned.
        OfflineFiscalSourceReceiptCache.read(context, operationType, documentNumber)?.let { return it }
        dao.outboxByKinds(listOf("FISCAL_ECR")).forEach { entity ->
            val request = runCatching { gson.fromJson(entity.payloadJson, RecordEcrReceiptRequestDTO::class.java) }
                .getOrNull()
                ?: return@forEach
            if (request.documentNumber != documentNumber) return@forEach
            if (!OfflineFiscalSourceReceiptCache.saleOperationTypesCompatible(request.operationType, operationType)) return@forEach
            if (request.receiptId <= 0) return@forEach
            val fiscal = OfflineFiscalSourceReceiptCache.fiscalSourceFromEcrRecord(request)
            OfflineFiscalSourceReceiptCache.save(context, fiscal)
            return fiscal
        }
        return null
    }

    suspend fun enqueueDeliveryInvoice(request: CreateDeliveryInvoiceReceiptRequestDTO) {
        // With no deliveries the row is stored with document number 0.
        val firstDoc = request.deliveries.firstOrNull()?.documentNumber ?: 0
        val entity = OfflineOutboxEntity(
            kind = "DELIVERY_INVOICE",
            operationType = 1,
            documentNumber = firstDoc,
            payloadJson = gson.toJson(request)
        )
        insertOutboxAndBackup(entity)
    }

    suspend fun enqueueInvoice(request: CreateInvoiceRequestDTO): String {
        // For example, two sales give "1/42,1/43".
        val saleSummary = request.sales.joinToString(",") { "${it.operationType}/${it.documentNumber}" }
        DetailedOpsLog.settlementInvoice(
            "enqueueInvoice start objectId=${request.objectId} partnerId=${request.partnerId} sales=[$saleSummary]"
        )
        // The first sale that already has a pending invoice returns that number, and nothing new
        // is queued for the other sales in this request.
        for (sale in request.sales) {
            val existingNo = findPendingSaleInvoiceNumber(sale.operationType, sale.documentNumber)
            if (existingNo != null) {
                DetailedOpsLog.settlementInvoice(
                    "enqueueInvoice reuse pending op=${sale.operationType} doc=${sale.documentNumber} no=$existingNo"
                )
                return existingNo
            }
        }
        try {
            // The number is allocated before the insert; if the insert throws, the error is logged
            // and rethrown to the caller.
            val nextNo = allocateNextInvoiceNumber(request.objectId)
            val payload = OfflineInvoiceOutboxPayload(request, nextNo)
            val entity = OfflineOutboxEntity(
                kind = "INVOICE",
                operationType = 0,
                documentNumber = 0,
                payloadJson = gson.toJson(payload)
            )
            insertOutboxAndBackup(entity)
            DetailedOpsLog.settlementInvoice("enqueueInvoice OK no=$nextNo sales=[$saleSummary]")
            return nextNo
        } catch (e: Exception) {
            DetailedOpsLog.settlementInvoice("enqueueInvoice FAIL: ${e.message}")
            throw e
        }
    }

}
