package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.OfflineDiscardCascadedDTO
import com.lanlavo.fastsale.data.model.OfflineDiscardLogRequestDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import java.time.Instant
import kotlinx.coroutines.delay

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile private var instance: OfflineRepository? = null
        /**
         * Double-checked locking keeps a single instance; it holds the application context so no
         * Activity is kept alive.
         */
        fun get(context: Context): OfflineRepository = instance ?: synchronized(this) {
            instance ?: OfflineRepository(context.applicationContext).also { instance = it }
        }
    }

    private val gson = Gson()

    /** Best-effort: отправляет серверный журнал удаления до трёх попыток с паузой; неудача только логируется. */
    private suspend fun postDiscardLogBestEffort(
        entry: OfflineOutboxEntity,
        cascaded: List<OfflineOutboxEntity> = emptyList()
    ) {
        // An unrecognised kind string is treated as SALE instead of aborting the log.
        val kind = runCatching {
            OfflineOutboxKind.valueOf(entry.kind)
        }.getOrDefault(OfflineOutboxKind.SALE)
        val item = OfflineSyncErrorMessage.toDisplayItem(entry, gson)
        val truncatedError = OfflineSyncErrorMessage.explain(entry.lastError)
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val clientUserId = prefs.getInt("user_id", 0)
        val objectId = prefs.getInt("object_id", 0)
        val userName = prefs.getString("user_name", "")?.trim().orEmpty()
        val resolvedObjectName = prefs.getString("object_name", "")?.trim().orEmpty()
        val resolvedDeviceId = prefs.getString("device_id", "")?.trim().orEmpty()
        val rawDeviceName = prefs.getString("device_name", "")?.trim().orEmpty()
        // A blank device name falls back to the user name.
        val resolvedDeviceName = rawDeviceName.ifBlank { userName }
        val opRows = parseOperationRows(entry.payloadJson) ?: emptyList()
        val firstRow = opRows.firstOrNull()
        val partnerId = firstRow?.partnerId
        val partnerName = resolvePartnerName(partnerId)
        // If the cached goods cannot be read, the lines are built from an empty lookup rather than
        // skipping the log.
        val goodsById = runCatching {
            OfflineMasterDataCache.readItems(context).associateBy { it.id }
        }.getOrDefault(emptyMap())
        val discardLines = buildDiscardLines(entry, kind, opRows, goodsById)
        val payload = OfflineDiscardLogRequestDTO(
            clientUserId = clientUserId,
            clientUserName = userName.takeIf { it.isNotBlank() },
            clientObjectId = if (objectId > 0) objectId else (firstRow?.objectId ?: 0),
            clientObjectName = resolvedObjectName.takeIf { it.isNotBlank() },
            clientDeviceId = resolvedDeviceId.takeIf { it.isNotBlank() },
            clientDeviceName = resolvedDeviceName.takeIf { it.isNotBlank() },
            discardedKind = kind.name,
            discardedKindLabel = item.kindLabel,
            discardedDocumentLabel = item.documentLabel,
            clientAcct = entry.clientAcct,
            operationType = entry.operationType,
            outboxEntryId = entry.id,
            offlineCreatedAtUtc = Instant.ofEpochMilli(entry.createdAtEpochMs).toString(),
            discardedAtUtc = Instant.now().toString(),
            serverError = entry.lastError,
            serverErrorTitle = truncatedError.first,
            serverErrorDetail = truncatedError.second,
            partnerId = partnerId,
            partnerName = partnerName,
            lines = discardLines,
            payloadJson = entry.payloadJson,
            cascadedDiscardedEntries = cascaded.map { dependent ->
                OfflineDiscardCascadedDTO(
                    outboxEntryId = dependent.id,
                    kind = dependent.kind,
                    payloadJson = dependent.payloadJson,
                    serverError = dependent.lastError
                )
            }
        )
        var lastErr: Throwable? = null
        repeat(3) { attempt ->
            try {
                val response = getApi().postOfflineDiscardLog(payload)
                if (!response.isSuccessful) {
                    // Non-2xx responses are thrown so they go through the same retry path as
                    // network exceptions.
                    throw IllegalStateException("HTTP ${response.code()}")
                }
                // Returns from the whole function, so the warning below is logged only after all
                // three attempts fail.
                return
            } catch (e: Throwable) {
                lastErr = e
                // Pauses 400 ms after the first failure and 800 ms after the second; the third
                // failure falls through to the warning with no wait.
                if (attempt < 2) delay(400L * (attempt + 1))
            }
        }
        Log.w("OfflineDiscard", "discard-log not saved: ${lastErr?.message}")
    }

    private fun resolvePartnerName(partnerId: Int?): String? {
        // Zero or negative ids mean no partner, so the cache is not read.
        if (partnerId == null || partnerId <= 0) return null
        return runCatching {
            OfflineMasterDataCache.readPartners(context)
                .firstOrNull { it.id == partnerId }
                ?.company
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }
}
