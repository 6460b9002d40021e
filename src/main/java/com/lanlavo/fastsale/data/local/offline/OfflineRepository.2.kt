package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is kept so the singleton never holds an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    private val gson = Gson()
    internal val dao = OfflineDatabase.getInstance(context).dao()

    /**
     * Pulls current counters from the server and applies them locally.
     */
    suspend fun syncAllCountersFromServer(userId: Int): Boolean {
        val objectId = resolveSyncObjectId(0)
        val resolvedUserId = resolveSyncUserId(userId)
        if (objectId <= 0 || resolvedUserId <= 0) return false
        val resp = getApi().getOfflineAcctCounters(objectId, resolvedUserId)
        if (!resp.isSuccessful) return false
        val body = resp.body() ?: return false
        // An empty counter list counts as failure and leaves local counters unchanged.
        if (!body.ok || body.acctCounters.isEmpty()) return false
        applyAlignedServerCounters(objectId, body.acctCounters, body.numberByObject)
        return true
    }

    suspend fun discardOutboxError(id: Long) {
        val entry = dao.getOutboxEntry(id) ?: return
        // Settlements that reference this entry's document are removed along with it.
        val cascaded = collectPendingSettlementsForOperation(
            entry.operationType, entry.clientAcct
        )
        // Discard-log failures are only logged, so the entry and its settlements are deleted even
        // when the log cannot be posted.
        try {
            postDiscardLogBestEffort(entry, cascaded)
        } catch (e: Throwable) {
            Log.w("OfflineDiscard", "discard-log failed: ${e.message}")
        }
        dao.deleteOutboxEntry(id)
        for (s in cascaded) dao.deleteOutboxEntry(s.id)
    }

    private suspend fun collectPendingSettlementsForOperation(
        operationType: Int, documentNumber: Int
    ): List<OfflineOutboxEntity> {
        // Non-positive keys match nothing, so nothing cascades.
        if (operationType <= 0 || documentNumber <= 0) return emptyList()
        val out = mutableListOf<OfflineOutboxEntity>()
        for (entry in dao.outboxByKinds(listOf("SETTLEMENT"))) {
            // Only PENDING or ERROR settlements cascade; entries in any other status are kept.
            if (entry.status != "PENDING" &&
                entry.status != "ERROR") continue
            val payload = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)
                ?: continue
            val touches = payload.documents.any {
                it.operationType == operationType && it.documentNumber == documentNumber
            }
            if (touches) out.add(entry)
        }
        return out
    }

}
