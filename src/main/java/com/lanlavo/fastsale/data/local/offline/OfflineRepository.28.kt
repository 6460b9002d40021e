package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.MobileSyncAcctRangeDTO
import com.lanlavo.fastsale.data.model.MobileSyncLogRequestDTO
import kotlinx.coroutines.delay

class OfflineRepository private constructor(private val context: Context) {

    /**
     * Writes a mandatory sync entry to the application log. The post is tried up to three
     * times with a growing pause between attempts; if every attempt fails, the last error
     * message is thrown.
     */
    suspend fun writeSyncApplicationLogMandatory(
        userId: Int,
        objectId: Int,
        mode: OfflineSyncLogMode,
        sessionStats: OfflineUploadSessionStats,
    ) {
        val resolvedUserId = resolveSyncUserId(userId)
        // A non-positive resolved id is rejected before any post is tried.
        if (resolvedUserId <= 0) {
            throw IllegalStateException("Липсва user_id за запис в ApplicationLog.")
        }
        val resolvedObjectId = resolveSyncObjectId(objectId)
        val (logSource, logDetail) = syncLogContext()
        val modeLabel = when (mode) {
            OfflineSyncLogMode.UPLOAD_ONLY -> "upload"
            OfflineSyncLogMode.FULL -> "full"
        }
        val acctRanges = sessionStats.acctRanges.map { (kind, range) ->
            MobileSyncAcctRangeDTO(kind.name, range.first, range.last)
        }
        // Numbers are trimmed, blanks dropped and sorted as strings, so first and last are the
        // text-order extremes ("10" sorts before "9"). With none left, both bounds are null.
        val invoiceNumbers = sessionStats.issuedInvoiceNumbers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sortedBy { it }
        val request = MobileSyncLogRequestDTO(
            resolvedUserId,
            resolvedObjectId,
            logSource,
            logDetail,
            modeLabel,
            sessionStats.settledAmountBgn,
            acctRanges,
            invoiceNumbers.firstOrNull(),
            invoiceNumbers.lastOrNull(),
            sessionStats.receivedInvoiceCount,
        )
        var lastError = "неизвестна грешка"
        repeat(3) { attempt ->
            val result = runCatching { postMobileSyncLog(request) }
            if (result.isSuccess) return
            // A failure without a message keeps the previous text, so the thrown error reports the
            // latest known cause.
            lastError = result.exceptionOrNull()?.message ?: lastError
            if (attempt < 2) {
                // Pauses 400 ms after the first failure and 800 ms after the second; no wait
                // follows the third.
                delay((attempt + 1) * 400L)
            }
        }
        throw IllegalStateException("Не е записан лог в ApplicationLog: $lastError")
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // Holding only the application context keeps the singleton from pinning an
                // activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
