package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.util.ManagerPresenceReporter
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // Double-checked locking on the volatile field. Holding only the application
                // context keeps the singleton from retaining an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val dao: OfflineDao

    private suspend fun computeAcctCountersFallback(objectId: Int): List<OfflineAcctCounterDTO> =
        coroutineScope {
            // Kinds load concurrently. The results keep the list's order, and one failure cancels
            // the rest and rethrows.
            listOf(1, 2, 16, 27, 34, 42, 101).map { kind ->
                async { loadAcctCounter(kind, objectId) }
            }.map { it.await() }
        }

    /**
     * Throws IllegalStateException with the status code and error text on a non-2xx reply, and
     * also on a successful reply with a null body.
     */
    private fun <T> requireBody(resp: Response<T>): T {
        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string().orEmpty()
            error("HTTP ${resp.code()}: $err")
        }
        return resp.body() ?: error("\u041f\u0440\u0430\u0437\u0435\u043d \u043e\u0442\u0433\u043e\u0432\u043e\u0440 \u043e\u0442 \u0441\u044a\u0440\u0432\u044a\u0440\u0430.")
    }

    /**
     * Само синхронизация на чакащите offline операции (без презареждане на каталог, каса/банка или цени).
     */
    suspend fun runUploadOnly(
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit = { }
    ): UploadResult {
        val planned = pendingCountsByKind()
        onProgress(OfflineSyncProgress(step = 0, totalSteps = 1, label = "\u0418\u0437\u043f\u0440\u0430\u0449\u0430\u043d\u0435 \u043d\u0430 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438\u2026", pendingCounts = planned))
        val result = uploadPending(onProgress)
        // The reports session is cleared only when nothing failed and the outbox is fully drained.
        if (result.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            clearReportsSessionAfterUpload()
        }
        if (result.uploaded > 0) {
            reconcileAcctCountersAfterUpload(result.sessionStats)
        }
        val oid = resolveSyncObjectId(0)
        val uid = resolveSyncUserId(userId)
        coroutineScope {
            val acct = if (oid > 0 && result.uploaded > 0) {
                async { runCatching { computeAcctCountersFallback(oid) }.getOrDefault(emptyList()) }
            } else {
                null
            }
        }
        // Debts refresh only after an error-free upload with a resolved object id.
        if (result.errors.isEmpty() && oid > 0) {
            refreshOpenDebtsFromServer(oid)
        }
        onProgress(OfflineSyncProgress(step = 1, totalSteps = 1, label = "\u0413\u043e\u0442\u043e\u0432\u043e.", pendingCounts = OfflinePendingCounts.ZERO))
        if (result.errors.isEmpty()) {
            val now = System.currentTimeMillis()
            val m = dao.getSyncMetaCore()
            // The meta row is inserted on the first successful upload and only updated afterwards.
            if (m == null) {
                dao.upsertSyncMeta(OfflineSyncMetaEntity(lastUploadAt = now))
            } else {
                dao.setSyncMetaLastUpload(now)
            }
            ManagerPresenceReporter.reportOfflineSyncActivity(context, now)
        }
        return result
    }

}
