package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupOutboxItemDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRequestDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupSyncMetaDTO
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class OfflineRepository private constructor(context: Context) {

    companion object {
        @Volatile private var instance: OfflineRepository? = null
        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // The application context is kept, not the caller's, so the singleton does not
                // hold an activity alive.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }

    private val context = context
    internal val dao = OfflineDatabase.get(context).offlineDao()
    suspend fun buildSilentDeviceBackup(): OfflineDeviceBackupRequestDTO? {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
        // Without a stored device id no backup is built, and callers get null.
        if (deviceId.isEmpty()) return null
        // Negative stored ids are clamped to 0 so they take the same fallback as an unset id.
        val objectId = prefs.getInt("object_id", 0).coerceAtLeast(0)
        val userId = prefs.getInt("user_id", 0).coerceAtLeast(0)
        val outbox = dao.pendingOutboxOrdered()
        val counters = dao.allAcctCounters()
        val core = dao.getSyncMetaCore()
        // The timestamp keeps the device's zone offset.
        val now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        // A stored object id of 0 falls back to the sync meta object id, and to 0 when no sync
        // meta row exists.
        return OfflineDeviceBackupRequestDTO(
            schemaVersion = 1,
            deviceId = deviceId,
            objectId = if (objectId > 0) objectId else core?.objectId ?: 0,
            userId = userId,
            appVersion = "1.30",
            clientSavedAt = now,
            outboxItems = outbox.map { row ->
                OfflineDeviceBackupOutboxItemDTO(
                    id = row.id,
                    kind = row.kind,
                    operationType = row.operationType,
                    clientAcct = row.clientAcct,
                    payloadJson = row.payloadJson,
                    status = row.status,
                    createdAtEpochMs = row.createdAtEpochMs,
                    lastError = row.lastError,
                    serverAcct = row.serverAcct,
                )
            },
            acctCounters = counters.map { row ->
                OfflineAcctCounterDTO(
                    operationType = row.operationType,
                    objectId = row.objectId,
                    nextAcct = row.nextAcct,
                )
            },
            syncMeta = OfflineDeviceBackupSyncMetaDTO(
                id = core?.objectId ?: 0,
                lastDownloadAtEpochMs = core?.lastDownloadAtEpochMs ?: 0L,
                lastUploadAtEpochMs = core?.lastUploadAtEpochMs ?: 0L,
                dataGeneration = core?.dataGeneration ?: 0L,
            ),
        )
    }

    data class MasterDataRefreshResult(
        val itemsCount: Int,
        val partnersCount: Int,
        val priceRulesCount: Int,
    )

    private sealed class OutboxUploadAttempt {
        data class Success(
            val entry: OfflineOutboxEntity,
            val serverAcct: Int,
            val settledAmountDelta: Double = 0.0,
            val invoiceNumber: String? = null,
            val creditNoteNumber: String? = null,
            val deliveryInvoiceReceived: Boolean = false,
        ) : OutboxUploadAttempt()
        data class TransientInterruption(val entry: OfflineOutboxEntity, val message: String) : OutboxUploadAttempt()
        data class Failure(val entry: OfflineOutboxEntity, val message: String, val outboxError: String) : OutboxUploadAttempt()
    }

    private fun usesLotPartyResolution(operationType: Int): Boolean =
        operationType == 1 || operationType == 42 || operationType == 34 || operationType == 27

    /**
     * No-op reporter for callers that do not track full sync progress.
     */
    private fun ignoreFullSyncProgress(progress: OfflineSyncProgress) = Unit

    private fun reportFullSync(
        report: (OfflineSyncProgress) -> Unit,
        current: Int,
        total: Int,
        message: String?,
    ) {
        // Progress never reports past the total; with current 12 and total 10 it reports 10 of 10.
        report(OfflineSyncProgress(current.coerceAtMost(total), total, message))
    }

}
