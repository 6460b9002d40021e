package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }

    private val dao: OfflineDao
    private val allocationMutex = Mutex()

    /**
     * The mutex makes the read, compute and store steps one unit, so concurrent callers cannot get
     * the same number.
     */
    suspend fun allocateClientAcct(operationType: Int, objectId: Int): Int = allocationMutex.withLock {
        requireSuccessfulSyncBeforeOfflineAllocation()
        ensureAcctCounterExists(operationType, objectId)
        val counter = dao.getAcctCounter(operationType, objectId)
            ?: throw IllegalStateException(
                "Липсва брояч за OperType=$operationType. Направете синхронизация."
            )
        val maxPendingFromOutbox = if (operationType == 101) {
            // Продажби: най-големият номер сред чакащите фактури.
            maxPendingInvoiceNumberValue()
        } else {
            maxPendingAcctForOperation(operationType)
        }
        // Take the larger of the stored counter and one past the highest pending number, so a
        // number still waiting in the outbox is never handed out again. With counter 50 and
        // pending max 57, this returns 58 and stores 59.
        val nextAcct = maxOf(counter.nextAcct, maxPendingFromOutbox + 1)
        dao.updateAcctNext(operationType, objectId, nextAcct + 1)
        updateAcctCountersSnapshotEntry(operationType, objectId, nextAcct + 1)
        nextAcct
    }

    private suspend fun maxPendingAcctForOperation(operationType: Int): Int =
        dao.pendingOutboxOrdered()
            .filter { it.operationType == operationType }
            .mapNotNull { it.clientAcct.takeIf { acct -> acct > 0 } }
            .maxOfOrNull { it } ?: 0

    private fun computeAlignedNextAcct(serverNext: Int?, maxPending: Int, localNext: Int?): Int? {
        return when {
            serverNext != null && maxPending <= 0 -> serverNext
            // With pending numbers, the server value is raised to at least one past them. Server
            // 40 and pending 45 give 46.
            serverNext != null -> maxOf(serverNext, maxPending + 1)
            maxPending > 0 && localNext != null -> maxOf(localNext, maxPending + 1)
            else -> null
        }
    }

    private suspend fun maxPendingInvoiceNumberValue(): Int {
        var maxUsed = 0
        for (number in collectPendingInvoiceNumbers()) {
            invoiceNumberToLong(number)?.let { n ->
                maxUsed = maxOf(maxUsed, n.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            }
        }
        return maxUsed
    }

    private suspend fun requireSuccessfulSyncBeforeOfflineAllocation() {
        val meta = dao.getSyncMetaCore()
        // Allocation needs at least one completed download.
        if (meta == null || meta.lastDownloadAtEpochMs <= 0L) {
            throw IllegalStateException("Направете пълна синхронизация преди офлайн запис на документи.")
        }
    }

    private suspend fun ensureAcctCounterExists(operationType: Int, objectId: Int) {
        // Non-positive object ids are not seeded, so the counter lookup then throws.
        if (objectId <= 0) return
        if (dao.getAcctCounter(operationType, objectId) != null) return
        val resolvedObjectId = dao.getSyncMetaCore()?.objectId
            ?.takeIf { it > 0 }
            ?: objectId
        val snapshotCounters = OfflineMasterDataCache.readAcctCountersSnapshot(context)
            .mapNotNull { snapshot -> toAcctCounterEntity(snapshot, resolvedObjectId) }
            .filter { it.operationType == operationType && it.objectId == objectId }
        if (snapshotCounters.isEmpty()) {
            throw IllegalStateException(
                "Липсва брояч за OperType=$operationType. Направете синхронизация."
            )
        }
        dao.upsertAcctCounters(snapshotCounters)
    }

}
