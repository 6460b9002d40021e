package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.lanlavo.fastsale.data.model.LocalOpenDebt
import com.lanlavo.fastsale.util.FiscalUnpAllocator
import com.lanlavo.fastsale.util.FiscalUnpLocalStore
import com.lanlavo.fastsale.util.OfflineConnectionMode
import kotlin.math.abs

// This file shows part of the OfflineRepository class: open-debt resolution and refresh from the
// server, fiscal counter refresh after sync, and reapplying pending outbox stock to the cache.
// Members declared elsewhere in the class that this code uses:
// val dao: OfflineDao
// fun getApi(): MicroinvestApiService
// suspend fun partnerIdsWithLocalOpenDebt(objectId: Int): Set<Int>
// private fun reapplySessionSettlementOverlay()
// private suspend fun reapplyPendingSettlementsToOpenDebtsCache()
// suspend fun applyPendingOutboxStockToLocalStore(objectId: Int, documentId: Long? = null)
class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null
        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds an Activity.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }

    private suspend fun resolveOpenDebtsForSync(
        objectId: Int,
        userId: Int,
        packDebts: List<LocalOpenDebt>
    ): List<LocalOpenDebt> {
        val packFiltered = packDebts.filter { isValidCachedOpenDebt(it) }
        val resp = runCatching { getApi().getOfflineOpenDebts(objectId, null) }.getOrNull()
        if (resp == null || !resp.isSuccessful) {
            // Prefer the validated pack; if validation removes every row, the unfiltered pack is
            // returned rather than nothing.
            return if (packFiltered.isNotEmpty()) packFiltered else packDebts
        }
        val remoteRaw = resp.body() ?: return if (packFiltered.isNotEmpty()) packFiltered else packDebts
        val remote = remoteRaw.filter { isValidCachedOpenDebt(it) }
        // Rows arrived but none passed validation, so the server response is distrusted and the
        // sync pack is used instead.
        if (remoteRaw.isNotEmpty() && remote.isEmpty()) {
            Log.w(
                "OfflineSync",
                "open-debts: ${remoteRaw.size} реда без валидни полета — ползваме sync-pack (${packFiltered.size})."
            )
            return if (packFiltered.isNotEmpty()) packFiltered else packDebts
        }
        if (remote.isNotEmpty()) return remote
        if (packFiltered.isNotEmpty()) return packFiltered
        // Both sources valid but empty yields an empty list, unlike the failure paths, which
        // return the raw pack.
        return emptyList()
    }

    /** Зарежда актуалните салда от сървъра и запис в локалния кеш. */
    suspend fun refreshOpenDebtsFromServer(objectId: Int): Boolean {
        if (objectId <= 0) return false
        return runCatching {
            val resp = getApi().getOfflineOpenDebts(objectId, null)
            if (!resp.isSuccessful) return false
            val raw = resp.body() ?: return false
            val valid = raw.filter { isValidCachedOpenDebt(it) }
            // A non-empty response with no valid rows keeps the existing cache; an empty response
            // overwrites it with an empty list.
            if (raw.isNotEmpty() && valid.isEmpty()) return false
            OfflineMasterDataCache.writeOpenDebts(context, valid)
            // Local settlements are reapplied after the write so fresh server balances are reduced
            // again.
            reapplySessionSettlementOverlay()
            reapplyPendingSettlementsToOpenDebtsCache()
            true
        }.getOrDefault(false)
    }

    private fun isValidCachedOpenDebt(d: LocalOpenDebt): Boolean {
        if (d.partnerId <= 0 || d.operationType <= 0 || d.documentNumber <= 0) return false
        // Either sign counts; balances within 0.01 are treated as settled.
        return abs(d.openAmount) > 0.01
    }

    /** Контрагенти с кеширани открити задължения (след опит за освежаване от сървъра). */
    suspend fun loadOpenPartnerIdsForSettlement(objectId: Int): Set<Int> {
        if (objectId <= 0) return emptySet()
        // In explicit offline mode the server is not contacted and only cached debts are used.
        val lockedToLocal = OfflineConnectionMode.isExplicitOffline(context)
        if (!lockedToLocal) {
            // The result is ignored; on failure the previously cached debts are used.
            refreshOpenDebtsFromServer(objectId)
        }
        return partnerIdsWithLocalOpenDebt(objectId)
    }

    /** Освежава брояча на фискалния УНП от сървъра след синхронизация; грешките се пренебрегват. */
    private suspend fun refreshFiscalUnpCounterAfterSync() {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val ecrId = FiscalUnpLocalStore.readLastEcrId(context) ?: return
        if (userId <= 0) return
        runCatching {
            FiscalUnpAllocator.refreshFromServer(
                context,
                getApi(),
                userId,
                ecrId,
            )
        }
    }

    private suspend fun reapplyPendingOutboxStockToCache() {
        val objectId = dao.getSyncMetaCore()?.objectId?.takeIf { it > 0 } ?: return
        applyPendingOutboxStockToLocalStore(objectId)
    }

}
