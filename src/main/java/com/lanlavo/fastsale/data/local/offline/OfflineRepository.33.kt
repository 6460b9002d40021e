package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.UpdateSalePriceRequestDTO

class OfflineRepository private constructor(private val context: Context) {

    private val dao: OfflineDao
    private val gson: Gson

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        // Единствена инстанция, създадена с application context.
        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // Second null check inside the lock stops two threads from both creating an
                // instance.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Ремапва DocumentNumber в pending/error settlement outbox payload-ите
     * от клиентския към сървърния номер на документа.
     */
    private suspend fun remapPendingSettlementsForOperation(
        operationType: Int,
        oldDocumentNumber: Int,
        newDocumentNumber: Int
    ) {
        // Non-positive numbers mean the document has no real number yet, so there is nothing to
        // remap.
        if (operationType <= 0 || oldDocumentNumber <= 0 || newDocumentNumber <= 0) return
        if (oldDocumentNumber == newDocumentNumber) return

        // SENT settlements are left as they are; only payloads still waiting to go out are
        // rewritten.
        val settlements = dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }

        for (entity in settlements) {
            val request = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java)
                ?: continue

            val docs = request.documents
            // Payloads without a matching document are skipped, so they are never rewritten.
            if (docs.none {
                    it.operationType == operationType &&
                        it.documentNumber == oldDocumentNumber
                }
            ) continue

            val remapped = docs.map { doc ->
                if (doc.operationType == operationType && doc.documentNumber == oldDocumentNumber) {
                    // Only the documentNumber of the matching operation type changes; for example
                    // (type 2, 15) becomes (type 2, 42) while (type 3, 15) is kept.
                    doc.copy(documentNumber = newDocumentNumber)
                } else {
                    doc
                }
            }
            val updated = request.copy(documents = remapped)
            dao.updateOutboxPayload(entity.id, gson.toJson(updated))
        }
    }

    /**
     * Проверява дали документите в разплащането са качени в Microinvest.
     * Връща съобщение за грешка за първия некачен документ или null.
     */
    private suspend fun validateSettlementRequest(request: SettlePaymentsRequestDTO): String? {
        for (doc in request.documents) {
            // Documents without a positive type and number cannot be looked up, so they never
            // block the settlement.
            if (doc.operationType <= 0 || doc.documentNumber <= 0) continue
            if (isOperationDocumentUploaded(doc.operationType, doc.documentNumber)) continue
            return buildString {
                append("Документ № ")
                append(doc.documentNumber)
                append(" (OperType ")
                append(doc.operationType)
                append(") не е качен в Microinvest. ")
                append("Премахнете разплащането или качете операцията първо.")
            }
        }
        return null
    }

    private suspend fun isOperationDocumentUploaded(operationType: Int, documentNumber: Int): Boolean {
        if (operationType <= 0 || documentNumber <= 0) return false
        val kinds = OfflineOutboxKind.kindsForOperationLookup(operationType).map { it.name }

        val candidates = dao.outboxByKinds(kinds)
        val sent = candidates.filter { it.status == "SENT" }
        val pending = candidates.filter { it.status != "SENT" }

        // A SENT record matching either number wins, even when an unsent record with the same
        // number also exists.
        if (sent.any { it.serverAcct == documentNumber || it.clientAcct == documentNumber }) {
            return true
        }

        if (pending.any { it.serverAcct == documentNumber || it.clientAcct == documentNumber }) {
            return false
        }

        // Документ без outbox запис — не блокираме.
        return true
    }

    private suspend fun pushPendingSalePriceUpdatesForDelivery(clientAcct: Int) {
        val updates = OfflineMasterDataCache.readPendingSalePriceUpdates(context)[clientAcct]
            .orEmpty()
        if (updates.isEmpty()) return
        for (update in updates) {
            // A failing update is only logged, so the remaining items are still tried.
            try {
                val response = api.updateItemSalePrice(
                    UpdateSalePriceRequestDTO(
                        itemId = update.itemId,
                        objectPriceGroup = update.objectPriceGroup,
                        newPrice = update.newPrice
                    )
                )
                if (!response.isSuccessful) {
                    Log.w(
                        "OfflineSync",
                        "update-sale-price item=${update.itemId} → HTTP ${response.code()} ${response.errorBody()?.string().orEmpty()}"
                    )
                }
            } catch (e: Exception) {
                Log.w("OfflineSync", "update-sale-price item=${update.itemId}: ${e.message}")
            }
        }
        // The pending list for this clientAcct is cleared once every update has been tried,
        // whatever the responses were.
        OfflineMasterDataCache.removePendingSalePriceUpdates(context, clientAcct)
    }
}
