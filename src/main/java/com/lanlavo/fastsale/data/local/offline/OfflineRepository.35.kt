package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.sync.OfflineBackupScheduler
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineRepository private constructor(private val context: Context) {

    private val dao = OfflineDatabase.get(context).offlineDao()

    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is stored, so the singleton does not hold a
                // shorter-lived context.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    suspend fun uploadPending(onProgress: ((OfflineSyncProgress) -> Unit)?): UploadResult = coroutineScope {
        // These run before the pending list is read, so their status changes are reflected in it.
        reclassifyLegacyReclamationOutbox()
        acknowledgeEmergencyRestoredOutbox()
        val pending = dao.pendingOutboxOrdered()
        // An empty queue still reports 1/1 progress and triggers a backup.
        if (pending.isEmpty()) {
            onProgress?.invoke(OfflineSyncProgress(1, 1, "Няма документи за качване", OfflinePendingCounts.ZERO))
            OfflineBackupScheduler.trigger(context)
            return@coroutineScope UploadResult(0, emptyList())
        }
        val total   = pending.size
        var pendingPreview = OfflinePendingCounts.fromPendingEntries(pending)
        val done = AtomicInteger(0)
        var sent    = 0
        var stopped = false
        var haltedOnError = false
        var settledTotal = 0.0
        var deliveryInvoicesReceived = 0
        val opRanges = linkedMapOf<Int, IntRange>()
        val kindRanges = linkedMapOf<OfflineOutboxKind, IntRange>()
        val documentNumbers = mutableListOf<String>()
        val messages = mutableListOf<String>()
        val touchedPartnerIds = mutableSetOf<Int>()
        val uploadMutex = Mutex()
        // Kinds left out of acct range tracking and settlement remapping.
        val nonAcctKinds = setOf(
            OfflineOutboxKind.SETTLEMENT,
            OfflineOutboxKind.FISCAL_ECR,
            OfflineOutboxKind.INVOICE,
            OfflineOutboxKind.CREDIT_NOTE_INVOICE,
            OfflineOutboxKind.DELIVERY_INVOICE,
            OfflineOutboxKind.PARTNER,
            OfflineOutboxKind.GOOD,
            OfflineOutboxKind.FAVORITE,
        )

        fun emitProgress(message: String) {
            onProgress?.invoke(OfflineSyncProgress(done.get().coerceAtMost(total), total, message, pendingPreview))
        }

        for (row in pending) {
            // Re-read each row, because the ordered snapshot may be stale. Rows that have been
            // deleted or already marked SENT are skipped without counting toward progress.
            val entry = dao.getOutboxEntry(row.id) ?: continue
            if (entry.status == "SENT") continue
            val outcome = normalizeEmergencyRestoreAttempt(uploadOutboxEntry(entry))
            // All counters, ranges and outbox status changes for one attempt are updated under
            // this lock. Progress is emitted only after the lock is released.
            uploadMutex.withLock {
                when (outcome) {
                    is OutboxUploadAttempt.Success -> {
                        dao.markOutboxSent(outcome.entry.id, outcome.serverAcct)
                        // An unrecognised kind string becomes null, which skips every
                        // kind-specific step below.
                        val kind = runCatching { OfflineOutboxKind.valueOf(outcome.entry.kind) }.getOrNull()
                        if (kind == OfflineOutboxKind.DELIVERY || kind == OfflineOutboxKind.STORNO ||
                            kind == OfflineOutboxKind.CREDIT || kind == OfflineOutboxKind.RECLAMATION ||
                            kind == OfflineOutboxKind.SALE
                        ) {
                            val objectId = resolveObjectIdForOutboxEntry(outcome.entry)
                            refreshLocalStoreFromServer(objectId)
                        }
                        // Pending settlements that point to the client acct are remapped to the
                        // server acct. When the server returned none (0), the client acct is kept.
                        if (kind != null && kind !in nonAcctKinds && outcome.entry.clientAcct > 0) {
                            val newAcct = if (outcome.serverAcct > 0) outcome.serverAcct else outcome.entry.clientAcct
                            remapPendingSettlementsForOperation(
                                outcome.entry.operationType,
                                outcome.entry.clientAcct,
                                newAcct,
                            )
                        }
                        // The local counter moves forward only when the server acct is positive,
                        // above the client acct, and tied to an operation type.
                        if (outcome.serverAcct > outcome.entry.clientAcct && outcome.serverAcct > 0 &&
                            outcome.entry.operationType > 0
                        ) {
                            val objectId = resolveObjectIdForOutboxEntry(outcome.entry)
                            advanceAcctCounterAfterServerAcct(outcome.entry.operationType, objectId, outcome.serverAcct)
                        }
                        sent += 1
                        pendingPreview = pendingPreview.decrementKind(outcome.entry.kind)
                        settledTotal += outcome.settledAmountDelta
                        outcome.invoiceNumber?.takeIf { it.isNotEmpty() }?.let { documentNumbers.add(it) }
                        outcome.creditNoteNumber?.takeIf { it.isNotEmpty() }?.let { documentNumbers.add(it) }
                        if (outcome.deliveryInvoiceReceived) deliveryInvoicesReceived++
                        if (kind == OfflineOutboxKind.FAVORITE) {
                            val payload: OfflineFavoriteOutboxPayload? = gson.fromJson(
                                outcome.entry.payloadJson,
                                OfflineFavoriteOutboxPayload::class.java,
                            )
                            // Only positive partner ids are collected for the favorites refresh
                            // after the loop.
                            payload?.request?.partnerId?.takeIf { it > 0 }?.let { touchedPartnerIds += it }
                        }
                        if (kind != null && kind !in nonAcctKinds) {
                            // The highest known acct is recorded. For example, client 12 and
                            // server 15 gives 15, while server 0 and client 12 gives 12.
                            val usedAcct = when {
                                outcome.serverAcct > 0 && outcome.entry.clientAcct > 0 ->
                                    maxOf(outcome.entry.clientAcct, outcome.serverAcct)
                                outcome.serverAcct > 0 -> outcome.serverAcct
                                else -> outcome.entry.clientAcct
                            }
                            if (usedAcct > 0) {
                                // The range only widens. For example, an existing 10..12 plus 15
                                // becomes 10..15, and a first value 15 becomes 15..15.
                                kindRanges[kind] = kindRanges[kind]?.let { r ->
                                    kotlin.math.min(r.first, usedAcct)..kotlin.math.max(r.last, usedAcct)
                                } ?: usedAcct..usedAcct
                                val oid = outcome.entry.operationType
                                if (oid > 0) {
                                    opRanges[oid] = opRanges[oid]?.let { r ->
                                        kotlin.math.min(r.first, usedAcct)..kotlin.math.max(r.last, usedAcct)
                                    } ?: usedAcct..usedAcct
                                }
                            }
                        }
                        Unit
                    }
                    is OutboxUploadAttempt.TransientInterruption -> {
                        stopped = true
                        messages.add(outcome.message)
                    }
                    is OutboxUploadAttempt.Failure -> {
                        // A Failure whose error text is transient is handled like an interruption.
                        // The entry is not marked as an error and stays pending for a retry.
                        val transient = OfflineSyncErrorMessage.isTransientSyncInterruption(outcome.outboxError) ||
                            OfflineSyncErrorMessage.isTransientSyncInterruption(outcome.message)
                        if (transient) {
                            stopped = true
                        } else {
                            dao.markOutboxError(outcome.entry.id, outcome.outboxError)
                        }
                        messages.add(outcome.message)
                    }
                }
            }
            // done counts every attempted entry, including the failed one, but not skipped rows.
            // It can therefore end below total.
            emitProgress("Качено ${done.incrementAndGet()}/$total")
            // Upload stops at the first failure or interruption. Later entries stay queued, so the
            // order is kept on the next run.
            if (outcome is OutboxUploadAttempt.Failure || outcome is OutboxUploadAttempt.TransientInterruption) {
                haltedOnError = true
                break
            }
        }
        when {
            stopped -> emitProgress(
                "Синхронизацията е прекъсната ($sent/$total). Документите остават в опашката — опитайте отново."
            )
            haltedOnError -> emitProgress(
                "Качването е спряно при грешка ($sent/$total качени). Останалите документи изчакват."
            )
            else -> emitProgress("Качването приключи ($sent/$total).")
        }
        if (touchedPartnerIds.isNotEmpty()) {
            emitProgress("Обновяване на Любими след качване…")
            // A favorites refresh failure is only logged and does not change the upload result.
            runCatching { refreshPartnerItemMarkersForPartners(touchedPartnerIds) }
                .onFailure { e ->
                    Log.w("OfflineSync", "refresh favorites after upload: ${e.message}")
                }
        }
        val sessionStats = OfflineUploadSessionStats(
            settledTotal,
            kindRanges.toMap(),
            opRanges.toMap(),
            documentNumbers.toList(),
            deliveryInvoicesReceived,
        )
        OfflineBackupScheduler.trigger(context)
        UploadResult(
            sent,
            messages,
            sessionStats,
            stopped,
        )
    }

}
