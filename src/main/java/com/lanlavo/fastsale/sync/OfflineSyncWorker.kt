/*
 * Sends documents saved offline to the server in small batches. doWork waits an optional jitter
 * taken from the input data, then takes a process-wide mutex and runs runSyncBatch. That method
 * first uploads goods created offline, then sends up to 12 pending documents one by one through
 * uploadPendingDocument. For each document, uploadPendingDocument asks for a price-rule preview,
 * rewrites the rows with applyRulesBeforeSend when it can, and posts the operation. Each outcome
 * marks the document as sent with its server number or stores a retry message, and any leftover or
 * retried document makes the run return retry.
 */
package com.lanlavo.fastsale.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastsale.data.local.OfflineOrderRepository
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorMessage
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewRequestDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.data.network.RetrofitClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

class OfflineSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * This is the key SyncScheduler writes; when it is missing, the worker waits zero
         * milliseconds.
         */
        private const val JITTER_MS_KEY = "jitter_ms"
        private val syncRunMutex = Mutex()
        /**
         * Caps the documents handled per run; for example, 30 pending documents are sent over
         * three runs as 12, 12 and then 6.
         */
        private const val MAX_DOCS_PER_RUN = 12
    }

    /**
     * Sent carries the server document number used by markSent, and Retry carries the message
     * stored by markRetry.
     */
    private sealed class DocUploadResult {
        data class Sent(val documentNumber: Int) : DocUploadResult()
        data class Retry(val message: String) : DocUploadResult()
    }

    override suspend fun doWork(): Result {
        val jitterMs = inputData.getLong(JITTER_MS_KEY, 0L).coerceAtLeast(0L)
        // The wait happens outside the mutex, so a delayed run does not hold up a batch that
        // already owns the lock.
        if (jitterMs > 0L) delay(jitterMs)
        // The mutex lives in the companion object, so every worker instance in the process shares
        // it and batches never overlap.
        return syncRunMutex.withLock {
            runSyncBatch()
        }
    }

    private suspend fun runSyncBatch(): Result {
        // A process started by WorkManager alone has not read the manager address yet.
        RetrofitClient.init(applicationContext)
        val repo = OfflineOrderRepository.get(applicationContext)
        val api = RetrofitClient.heavyApiService
        val gson = Gson()
        // As the full upload: the goods created offline go first, so the documents carry their ids.
        OfflineRepository.get(applicationContext).uploadPendingGoods()

        val pending = repo.pendingForSync()
        if (pending.isEmpty()) return Result.success()
        val chunk = pending.take(MAX_DOCS_PER_RUN)
        // Documents beyond the first 12 remain pending, and this flag forces a retry result so
        // that a later run picks them up.
        val hasMory = pending.size > chunk.size

        var hasRetry = false
        for (doc in chunk) {
            when (val uploadResult = uploadPendingDocument(doc, api, gson)) {
                is DocUploadResult.Sent -> {
                    repo.markSent(doc.id, uploadResult.documentNumber)
                }
                is DocUploadResult.Retry -> {
                    hasRetry = true
                    repo.markRetry(doc.id, uploadResult.message)
                }
            }
        }
        // Success is returned only when nothing is left over and nothing failed; otherwise
        // WorkManager reruns the work under its backoff policy.
        return if (hasMory || hasRetry) Result.retry() else Result.success()
    }

    private suspend fun uploadPendingDocument(
        doc: OfflineOrderRepository.PendingOrder,
        api: MicroinvestApiService,
        gson: Gson
    ): DocUploadResult {
        // A document with no rows is never posted; it stays queued with a retry message.
        if (doc.rows.isEmpty()) {
            return DocUploadResult.Retry("Празен payload")
        }
        // The rows start out unchanged, so any exception in the preview step below still sends the
        // original rows.
        var rowsBase = doc.rows
        try {
            val previewRows = rowsBase.map { row ->
                PriceRulePreviewRequestDTO(
                    operationType = row.operationType,
                    goodId = row.goodId,
                    partnerId = row.partnerId ?: 0,
                    partnerGroup = row.partnerGroup,
                    objectGroup = row.objectGroup,
                    objectId = row.objectId,
                    date = row.date,
                    priceOut = row.priceOut,
                    priceIn = row.priceIn,
                    discount = row.discount,
                    qtty = row.qtty,
                    goodsGroupCode = row.goodsGroupCode,
                    userId = row.userId,
                    userGroup = row.userGroup,
                    goodBarcode1 = row.goodBarcode1,
                    goodBarcode2 = row.goodBarcode2,
                    goodBarcode3 = row.goodBarcode3,
                    goodCatalog1 = row.goodCatalog1,
                    goodCatalog2 = row.goodCatalog2,
                    goodCatalog3 = row.goodCatalog3,
                    goodName = row.goodName,
                    lotEndDate = lotEndDateForPriceRulePreview(row.lotEndDate)
                )
            }
            // If any row has no real partner (null maps to 0 above), the preview is skipped and
            // the rows are sent as they are.
            if (previewRows.isNotEmpty() && previewRows.any { it.partnerId <= 0 }) {
                rowsBase = doc.rows
            } else {
                val previewResponse = api.previewPriceRuleBatch(
                    PriceRulePreviewBatchRequestDTO(rows = previewRows)
                )
                val stopMessage = previewResponse.body()?.stopMessage
                // A non-blank stopMessage on a successful preview blocks the document: it is not
                // posted, and the message is stored for retry.
                if (previewResponse.isSuccessful && !stopMessage.isNullOrBlank()) {
                    return DocUploadResult.Retry(stopMessage)
                }
                rowsBase = applyRulesBeforeSend(
                    rows = doc.rows,
                    previewResults = if (previewResponse.isSuccessful) {
                        previewResponse.body()?.results ?: emptyList()
                    } else {
                        emptyList()
                    }
                )
            }
        } catch (_: Exception) {
            // В sync-а правилата влизат като "best effort" и се изпращат при всеки retry.
        }
        return try {
            // As the full sync's upload: provisional lot ids are not sent.
            val response = api.createOperation(OfflineRepository.get(applicationContext).stripProvisionalLotIdsForUpload(rowsBase))
            if (response.isSuccessful) {
                // The server number is read from acct, and from document_number if acct is absent;
                // a missing or unparsable body gives 0.
                val bodyStr = response.body()?.string().orEmpty()
                val docNumber = runCatching {
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    json?.get("acct")?.asInt
                        ?: json?.get("document_number")?.asInt
                        ?: 0
                }.getOrDefault(0)
                // A zero number keeps the document for retry even though the HTTP call succeeded.
                if (docNumber > 0) {
                    DocUploadResult.Sent(docNumber)
                } else {
                    DocUploadResult.Retry("Липсва номер от сървъра")
                }
            } else {
                val err = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                // The client operation id is taken from the sent rows; the requested number comes
                // from the sent rows first and falls back to the original first row.
                val hasClientOpId = rowsBase.firstOrNull()?.clientOpId?.trim().orEmpty().isNotEmpty()
                val requestedAcct = rowsBase.firstOrNull()?.requestedAcct?.takeIf { it > 0 }
                    ?: doc.rows.firstOrNull()?.requestedAcct?.takeIf { it > 0 }
                // Поисканият номер вече съществува на сървъра – документът се смята за изпратен.
                if (hasClientOpId && requestedAcct != null &&
                    OfflineSyncErrorMessage.isRequestedAcctAlreadyExistsError(err)
                ) {
                    DocUploadResult.Sent(requestedAcct)
                } else {
                    // For example, HTTP 500 with body x stores "HTTP 500: x", while a blank body
                    // stores just "HTTP 500".
                    DocUploadResult.Retry("HTTP ${response.code()}${if (err.isNotBlank()) ": $err" else ""}")
                }
            }
        } catch (e: Exception) {
            // Network or parsing exceptions keep the document pending, stored with the exception
            // message.
            DocUploadResult.Retry(e.message ?: "Sync exception")
        }
    }

    /**
     * Merges preview results into rows by position, so result i applies to row i; rows without a
     * result keep their own values.
     */
    private fun applyRulesBeforeSend(
        rows: List<CreateOperationDTO>,
        previewResults: List<PriceRulePreviewResponseDTO>
    ): List<CreateOperationDTO> {
        val allApplied = buildList {
            previewResults.forEach { addAll(it.appliedRules) }
        }.sortedBy { it.priority }
        // Names are trimmed and deduplicated in priority order; for example, " Promo ", "VIP",
        // "Promo" becomes Promo, VIP.
        val chainRuleNames = allApplied
            .map { it.name.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        return rows.mapIndexed { index, row ->
            val preview = previewResults.getOrNull(index)
            // A missing or non-positive final quantity falls back to the row's own quantity.
            val qty = preview?.finalQtty?.takeIf { it > 0.0 } ?: row.qtty
            // The price is replaced only if it moved by more than 1e-6, either from the initial
            // preview price or from the row's price. For example, 10.0 to 9.5 is replaced, but
            // 10.0 to 10.0000001 is not.
            val priceChanged = preview != null &&
                (abs(preview.finalPrice - preview.initialPrice) > 1e-6 ||
                    abs(preview.finalPrice - row.priceOut) > 1e-6)
            row.copy(
                qtty = qty,
                priceOut = if (priceChanged) preview.finalPrice else row.priceOut,
                discount = preview?.finalDiscount ?: row.discount,
                appliedRuleNames = if (index == 0 && chainRuleNames.isNotEmpty()) chainRuleNames else null
            )
        }
    }
}

/**
 * Приводит дату окончания лота (yyyy-MM-dd или dd.MM.yyyy в первых 10 символах) к виду yyyy-MM-dd,
 * иначе возвращает null.
 */
private fun lotEndDateForPriceRulePreview(raw: String?): String? {
    val s = raw?.trim() ?: return null
    // Strings shorter than 10 characters after trimming return null before positions 4 and 7 are
    // indexed.
    if (s.length < 10) return null
    // Only the first 10 characters are used, so a timestamp such as yyyy-MM-ddTHH:mm is cut to its
    // date part.
    val part = s.take(10)
    if (part[4] == '-' && part[7] == '-') return part
    // The dd.MM.yyyy form is reordered by slicing out the year, month and day; the digits
    // themselves are not checked.
    if (part[2] == '.' && part[5] == '.') {
        val y = part.substring(6, 10)
        val m = part.substring(3, 5)
        val d = part.substring(0, 2)
        return "$y-$m-$d"
    }
    // Any other shape, such as d.M.yyyy, returns null.
    return null
}
