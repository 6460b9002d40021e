package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.lanlavo.fastsale.util.ManagerPresenceReporter
import kotlin.math.max

class OfflineRepository private constructor(
    private val context: Context,
) {
    private val dao: OfflineDao = OfflineDatabase.get(context).offlineDao()

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }

    suspend fun runFullSync(
        objectId: Int,
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit,
    ): SyncRunResult {
        val pending0 = dao.pendingOutboxCount()
        // At least one upload slot, so the bar keeps an upload step even with an empty outbox.
        // With 5 pending, totalSteps is 5 + 13 download + 1 final = 19.
        val uploadSlots = max(1, pending0)
        val totalSteps = uploadSlots + 14
        var current = 0

        fun report(msg: String) {
            onProgress(
                OfflineSyncProgress(
                    current.coerceAtMost(totalSteps),
                    totalSteps,
                    msg,
                    OfflinePendingCounts.ZERO,
                ),
            )
        }

        report("Старт на синхронизация…")
        // Upload progress is mapped onto the first uploadSlots steps of the overall bar.
        val upload = uploadPending { p ->
            current = p.current.coerceIn(0, uploadSlots)
            onProgress(
                OfflineSyncProgress(
                    current.coerceAtMost(totalSteps),
                    totalSteps,
                    p.message,
                    p.pendingCounts,
                ),
            )
        }
        val downloadSlots = 13
        // This runs before the interruption check, so counters are reconciled even when a partial
        // upload is then aborted.
        if (upload.uploaded > 0) reconcileAcctCountersAfterUpload(upload.sessionStats)
        if (upload.networkInterrupted) {
            val msg = upload.errors.firstOrNull()?.ifBlank { null }
                ?: "Синхронизацията е прекъсната (timeout/мрежа). Документите остават в опашката — опитайте отново."
            report(msg)
            // Throwing here skips the download and the sync-meta timestamps, so the next run
            // starts from the same queue.
            throw IllegalStateException(msg)
        }
        // Snaps to the end of the upload range even if the upload callback stopped short.
        current = uploadSlots

        report("Изтегляне на данни…")
        // Download progress follows the upload steps, limited to downloadSlots.
        val pack = downloadSyncPack(objectId, userId) { p ->
            current = uploadSlots + p.current.coerceIn(0, downloadSlots)
            onProgress(
                OfflineSyncProgress(
                    current.coerceAtMost(totalSteps),
                    totalSteps,
                    p.message,
                    p.pendingCounts,
                ),
            )
        }

        report("Обновяване на Любими…")

        val now = System.currentTimeMillis()
        val existing = dao.getSyncMetaCore()
        // An existing row only gets new timestamps and keeps its idObject. A row is inserted only
        // the first time.
        if (existing != null) {
            dao.setSyncMetaLastUpload(now)
            dao.setSyncMetaLastDownload(now)
        } else {
            dao.upsertSyncMeta(OfflineSyncMetaEntity(lastUploadAt = now, lastDownloadAt = now, idObject = objectId))
        }
        ManagerPresenceReporter.reportOfflineSyncActivity(context)
        val logMode = OfflineSyncLogMode.FULL
        writeSyncApplicationLogMandatory(userId, objectId, logMode, upload.sessionStats)

        report("Обновяване на справки…")
        // Не блокирай цялото synchronize след успешен upload/download.
        if (upload.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            runCatching { refreshReportsSessionAfterSync(objectId, userId) }
                .onFailure { Log.w("OfflineSync", "refreshReportsSessionAfterSync: ${it.message}") }
        }

        current = totalSteps
        onProgress(
            OfflineSyncProgress(
                totalSteps,
                totalSteps,
                "Готово.",
                OfflinePendingCounts.ZERO,
            ),
        )
        return SyncRunResult(upload, pack)
    }

}
