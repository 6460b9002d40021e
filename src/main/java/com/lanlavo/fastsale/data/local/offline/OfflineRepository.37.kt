package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import kotlin.math.max

class OfflineRepository private constructor(private val context: Context) {

    internal val dao: OfflineDao
    private val gson: Gson

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The second null check under the lock stops two threads from creating two
                // instances; applicationContext keeps no shorter-lived context alive.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    private suspend fun applyDownloadedPack(objectId: Int, userId: Int, pack: OfflineSyncPackDTO) {
        val resolvedDebts = resolveOpenDebtsForSync(objectId, userId, pack.openDebts)
        val effectivePack = pack.copy(openDebts = resolvedDebts)
        OfflineMasterDataCache.applySyncPack(context, effectivePack)
        // Pending local settlements are reapplied after the pack is written, so they sit on top of
        // the server data.
        reapplySessionSettlementOverlay()
        reapplyPendingSettlementsToOpenDebtsCache()

        val serverCounters = effectivePack.acctCounters.mapNotNull { toAcctCounterEntity(it, objectId) }
        // The outbox is counted before any counter is written, and this choice decides whether
        // server counters overwrite local ones.
        val outboxEmpty = dao.pendingOutboxCount() == 0
        val completeCounters = resolveCompleteAcctCountersForObject(objectId, serverCounters)
        if (outboxEmpty) {
            // Nothing pending locally: server counters replace the local ones.
            dao.replaceAcctCounters(completeCounters)
            val snapshot = completeCounters.map {
                // The snapshot stores the last used number as nextAcct - 1, so nextAcct 5 gives 4;
                // max keeps nextAcct 0 from giving -1.
                OfflineAcctCounterDTO(it.operationType, it.objectId, max(0, it.nextAcct - 1), it.nextAcct)
            }
            OfflineMasterDataCache.saveAcctCountersSnapshot(context, snapshot, effectivePack.numberByObject)
        } else {
            // Pending outbox: align with the server and only add counters that are still missing.
            applyAlignedServerCounters(objectId, effectivePack.acctCounters, effectivePack.numberByObject)
            // Only types with no local row are filled in; existing counters may already have
            // numbered queued outbox documents.
            val missingTypes = requiredOfflineAcctOperTypes().filter { dao.getAcctCounter(it, objectId) == null }
            if (missingTypes.isNotEmpty()) {
                val toInsert = completeCounters.filter { it.operationType in missingTypes }
                if (toInsert.isNotEmpty()) {
                    dao.upsertAcctCounters(toInsert)
                }
            }
        }
        requireOfflineCountersReady(objectId)
        reapplyPendingOutboxStockToCache()

        if (dao.pendingOutboxCount() == 0) {
            OfflineMasterDataCache.pinStoreFromPack(context, effectivePack)
        }
        dao.upsertSyncMeta(
            OfflineSyncMetaEntity(
                syncedAt = System.currentTimeMillis(),
                dataGeneration = pack.dataGeneration,
                objectId = objectId,
                deliveryRequestsJson = gson.toJson(pack.deliveryRequests),
                customerOrdersJson = gson.toJson(pack.customerOrders),
            )
        )
        refreshFiscalUnpCounterAfterSync()

        // A failed marker refresh is only logged; the sync metadata is already saved and the sync
        // still completes.
        runCatching { refreshPartnerItemMarkersAfterSync(effectivePack) }
            .exceptionOrNull()
            ?.let { Log.w("OfflineSync", "refreshPartnerItemMarkersAfterSync: " + it.message) }

        if (dao.pendingOutboxCount() == 0) {
            OfflineMasterDataCache.pinStoreFromPack(context, effectivePack)
        }
    }
}
