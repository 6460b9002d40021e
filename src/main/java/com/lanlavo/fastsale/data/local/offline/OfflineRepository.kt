package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.data.network.RetrofitClient
import kotlinx.coroutines.sync.Mutex

class OfflineRepository private constructor(private val context: Context) {

    private var lastDownloadUsedLegacyFallback = false
    private val db: OfflineRoomDatabase = OfflineRoomDatabase.get(context)
    internal val dao: OfflineDao = db.offlineDao()
    private val gson = Gson()
    private val allocationMutex = Mutex()

    internal val api: MicroinvestApiService
        get() = RetrofitClient.syncApiService

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        private const val OPEN_DEBT_EPSILON = 0.01
        const val OPEN_DEBT_SUM_EPSILON = 0.01
        private const val PREF_ALLOW_NUMBER_GAPS = "allow_offline_number_gaps"
        private const val PREF_OFFLINE_SYNC = "offline_sync_prefs"

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    suspend fun pendingCount(): Int = dao.pendingOutboxCount()

    suspend fun pendingCountsByKind(): OfflinePendingCounts {
        // Reclassification runs first so the per-kind counts already show converted entries under
        // RECLAMATION.
        reclassifyLegacyReclamationOutbox()
        return OfflinePendingCounts.fromKindMap(
            dao.pendingCountsByKindRaw().associate { it.kind to it.count }
        )
    }

    /** Записи CREDIT с типом операции 27 без накладной возврата переводим в RECLAMATION. */
    private suspend fun reclassifyLegacyReclamationOutbox() {
        // Keys are (operationType, documentNumber) pairs taken from every CREDIT_NOTE_INVOICE
        // entry, whatever its status.
        val creditNoteKeys = mutableSetOf<Pair<Int, Int>>()
        dao.outboxByKinds(listOf("CREDIT_NOTE_INVOICE")).forEach { entity ->
            val payload = gson.fromJson(
                entity.payloadJson,
                OfflineCreditNoteInvoiceOutboxPayload::class.java
            ) ?: return@forEach
            val note = payload.request.creditNote
            creditNoteKeys.add(note.operationType to note.documentNumber)
        }
        dao.outboxByKinds(listOf("CREDIT"))
            .filter {
                it.status == "PENDING" ||
                    it.status == "ERROR"
            }
            .forEach { entity ->
                val dto = parseOperationRows(entity.payloadJson)?.firstOrNull()
                    ?: return@forEach
                // A zero or negative clientAcct counts as unset, so the number from the first
                // payload row is used instead; with neither, the entry is left alone.
                val documentNumber = entity.clientAcct.takeIf { it > 0 } ?: dto.requestedAcct ?: return@forEach
                val operationType = entity.operationType.takeIf { it > 0 } ?: dto.operationType
                if (operationType != 27) return@forEach
                // A CREDIT entry whose type and number match a queued credit note invoice stays
                // CREDIT; only unmatched type-27 entries become RECLAMATION.
                if (creditNoteKeys.contains(operationType to documentNumber)) return@forEach
                dao.updateOutboxKind(entity.id, "RECLAMATION")
            }
    }

    suspend fun outboxErrorCount(): Int = dao.outboxErrorCount()

    suspend fun loadOutboxErrorItems(): List<OfflineSyncErrorItem> =
        dao.outboxErrors().map { OfflineSyncErrorMessage.toDisplayItem(it, gson) }

    suspend fun retryOutboxError(id: Long) {
        dao.retryOutboxEntry(id)
    }

    /** Сброс ошибок счётчиков: загрузка счётчиков с сервера и повтор ошибочных записей очереди. */
    suspend fun repairAllNumberingErrors(userId: Int = 0): Pair<Int, Boolean> {
        val counters = syncAllCountersFromServer(userId)
        // If counters cannot be loaded, nothing is retried and the result is (0, false).
        if (!counters) return 0 to false
        var retried = 0
        // Every entry in error is retried, not only numbering failures.
        dao.outboxErrors().forEach { entity ->
            dao.retryOutboxEntry(entity.id)
            retried++
        }
        return retried to true
    }

    /**
     * Разрешает синхронизацию с пропусками нумерации и повторяет записи очереди
     * с ошибкой разрыва нумерации.
     */
    suspend fun allowSyncWithNumberGaps(): Int {
        // The flag is saved before retrying and stays on for later syncs.
        offlineSyncPrefs().edit().putBoolean(PREF_ALLOW_NUMBER_GAPS, true).apply()
        var retried = 0
        dao.outboxErrors().forEach { entity ->
            val kind = runCatching { OfflineOutboxKind.valueOf(entity.kind) }.getOrDefault(OfflineOutboxKind.SALE)
            if (OfflineSyncErrorMessage.isInvoiceGapSyncError(entity.lastError, kind)) {
                dao.retryOutboxEntry(entity.id)
                retried++
            }
        }
        return retried
    }

    fun isAllowOfflineNumberGapsEnabled(): Boolean =
        offlineSyncPrefs().getBoolean(PREF_ALLOW_NUMBER_GAPS, false)

    private fun offlineSyncPrefs(): SharedPreferences =
        context.getSharedPreferences(PREF_OFFLINE_SYNC, Context.MODE_PRIVATE)
}
