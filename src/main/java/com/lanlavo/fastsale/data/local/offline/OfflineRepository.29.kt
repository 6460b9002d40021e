package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.ApplicationLogInsertRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.MobileSyncLogRequestDTO
import com.lanlavo.fastsale.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import kotlin.jvm.Volatile

/**
 * Process-wide singleton; it keeps only the application context so no Activity is retained.
 */
class OfflineRepository private constructor(
    private val context: Context,
) {
    private val dao: OfflineDao = OfflineDatabase.get(context).offlineDao()
    private val gson = Gson()

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            // Double-checked locking: @Volatile makes the instance published inside the lock
            // visible to threads that read it without locking.
            return instance ?: synchronized(this) {
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
        }
    }

    private suspend fun postMobileSyncLog(request: MobileSyncLogRequestDTO) {
        val resp = api.insertMobileSyncLog(request)
        if (resp.isSuccessful) return

        // Fall back to a plain application log entry when the sync-log endpoint rejects the request.
        val issuedFilter = request.acctRanges.mapNotNull { r ->
            val kind = runCatching { OfflineOutboxKind.valueOf(r.kind) }.getOrNull() ?: return@mapNotNull null
            // Unknown kind names are dropped. Ranges are inclusive, and if a kind repeats, toMap
            // keeps its last range.
            kind to (r.minAcct..r.maxAcct)
        }.toMap()

        // The invoice bounds are trimmed and blanks removed; distinct() lists equal min and max
        // only once.
        val stats = OfflineUploadSessionStats(
            totalAmount = request.settledAmount,
            issuedDocumentAcctIdsJustSent = issuedFilter,
            totalMerchandises = listOfNotNull(
                request.issuedInvoiceMin?.trim()?.takeIf { it.isNotEmpty() },
                request.issuedInvoiceMax?.trim()?.takeIf { it.isNotEmpty() },
            ).distinct(),
            totalIncomeAmount = request.receivedInvoiceCount,
        )
        val baseCurrency = resolveBaseCurrencyCode()
        val legacyMessage = OfflineSyncLogMessage.build(
            operationLabel = request.objectName.orEmpty(),
            deviceName = request.deviceName.orEmpty(),
            mode = if (request.mode == "upload") OfflineSyncLogMode.UPLOAD_ONLY else OfflineSyncLogMode.FULL,
            stats = stats,
            currencyCode = baseCurrency,
        )
        val fallback = api.insertApplicationLog(
            ApplicationLogInsertRequestDTO(
                userId = request.userId,
                message = legacyMessage,
                objectName = "FastSale",
            ),
        )
        if (fallback.isSuccessful) return

        // The thrown message uses the sync-log response's status, not the fallback's, with its own
        // text for 404.
        val status = resp.code()
        val detail = when {
            status == 404 -> "обновете Мениджъра (липсва /api/proxy/offline/sync-log)"
            !resp.isSuccessful -> "HTTP ${resp.code()}: ${resp.errorBody()?.string().orEmpty()}"
            else -> "HTTP ${fallback.code()}: ${fallback.errorBody()?.string().orEmpty()}"
        }
        error(detail)
    }

    suspend fun clearReportsSessionAfterUpload() {
        // A single timestamp, so the cleared cache and the new session start agree.
        val now = System.currentTimeMillis()
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, now)
        OfflineTradeDocumentPrintCache.clearAll(context)
        dao.deleteSentOutbox()
    }

    private suspend fun remapPartnerIdInPendingOutbox(localId: Int, serverId: Int) {
        // Only negative local ids are remapped, and only to a positive server id; anything else is
        // a no-op.
        if (localId >= 0 || serverId <= 0) return
        // SENT entries are never rewritten, and rows are updated only when their payload text
        // actually changed.
        val entries = dao.pendingOutboxOrdered().filter { it.status != "SENT" }
        for (entry in entries) {
            val newJson = remapPartnerIdInPayload(entry.kind, entry.payloadJson, localId, serverId)
            if (newJson != entry.payloadJson) {
                dao.updateOutboxPayload(entry.id, newJson)
            }
        }
    }

    private suspend fun remapGoodIdInPendingOutbox(localId: Int, serverId: Int) {
        if (localId >= 0 || serverId <= 0) return
        val entries = dao.pendingOutboxOrdered().filter { it.status != "SENT" }
        for (entry in entries) {
            val newJson = remapGoodIdInPayload(entry.kind, entry.payloadJson, localId, serverId)
            if (newJson != entry.payloadJson) {
                dao.updateOutboxPayload(entry.id, newJson)
            }
        }
    }

    private fun remapGoodIdInPayload(
        kind: String,
        payloadJson: String,
        localId: Int,
        serverId: Int,
    ): String {
        return when (kind) {
            "SALE",
            "STORNO",
            "RECLAMATION",
            "DELIVERY",
            "CREDIT",
            -> {
                val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
                // A null parse result leaves the payload untouched.
                val list: List<CreateOperationDTO> = gson.fromJson(payloadJson, type) ?: return payloadJson
                // Returning the same string lets the caller skip the update. With localId -3 and
                // serverId 120, every goodId -3 becomes 120.
                if (list.isEmpty() || list.none { it.goodId == localId }) return payloadJson
                val remapped = list.map { op ->
                    if (op.goodId == localId) op.copy(goodId = serverId) else op
                }
                gson.toJson(remapped)
            }
            "GOOD" -> payloadJson
            "FAVORITE" -> {
                val fav = gson.fromJson(payloadJson, OfflineFavoriteOutboxPayload::class.java) ?: return payloadJson
                if (fav.request.goodId != localId) return payloadJson
                gson.toJson(fav.copy(request = fav.request.copy(goodId = serverId)))
            }
            else -> payloadJson
        }
    }

}
