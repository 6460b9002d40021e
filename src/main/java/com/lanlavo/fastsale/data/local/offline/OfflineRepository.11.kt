package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastsale.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import com.lanlavo.fastsale.util.DetailedOpsLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class OfflineRepository private constructor(
    private val context: Context,
    internal val dao: OfflineDao,
    private val gson: Gson
) {

    /** Партнёры с локально добавленными/удалёнными на телефоне избранными, ещё не отправленными. */
    private suspend fun pendingFavoritePartnerIds(): Set<Int> {
        // ERROR entries still count because they stay queued for the next send.
        return dao.outboxByKinds(listOf("FAVORITE"))
            .asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .mapNotNull { entity ->
                gson.fromJson(entity.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                    ?.request
                    ?.partnerId
            }
            .filter { it > 0 }
            .toSet()
    }

    /**
     * Перечитать товары с pick/favorite для всех известных партнёров, контрагентов
     * с задолженностями и контрагентов с локальной избранностью.
     */
    suspend fun refreshPartnerItemMarkersAfterSync(
        pack: OfflineSyncPackDTO,
        onProgress: ((String) -> Unit)? = null
    ) {
        // The linked set removes partners that come from several sources and keeps their order for
        // the progress counter.
        val ids = linkedSetOf<Int>()
        ids.addAll(OfflinePartnerMarkersCache.cachedPartnerIds(context))
        ids.addAll(pack.openDebts.map { it.partnerId }.filter { it > 0 })
        ids.addAll(pendingFavoritePartnerIds())
        if (ids.isEmpty()) return
        val total = ids.size
        // Any failing partner refresh cancels the rest and rethrows to the caller.
        coroutineScope {
            ids.mapIndexed { index, pid ->
                async(Dispatchers.IO) {
                    // This runs concurrently on IO threads, so progress calls may arrive out of
                    // order and from different threads.
                    onProgress?.invoke("сведения о выборе · ${index + 1}/$total (${pid})")
                    refreshPartnerMarkers(pid)
                    pid
                }
            }.awaitAll()
        }
    }

    /**
     * Обновить отметки pick/favorite для указанных контрагентов (id > 0, без повторов).
     * Не пересобирает весь пак.
     */
    suspend fun refreshPartnerItemMarkersForPartners(partnerIds: Collection<Int>) {
        val ids = partnerIds.filter { it > 0 }.distinct()
        if (ids.isEmpty()) return
        // Each refresh is wrapped in runCatching, so one failing partner neither cancels the
        // others nor throws here.
        coroutineScope {
            ids.map { pid ->
                async(Dispatchers.IO) { runCatching { refreshPartnerMarkers(pid) } }
            }.awaitAll()
        }
    }

    /** Лайк избранного: сразу в кэш телефона и в очередь на сервер при следующей отправке. */
    suspend fun toggleLocalFavoriteItem(
        request: FavoriteItemRequestDTO,
        add: Boolean
    ): OfflinePartnerMarkersCache.Snapshot {
        val snap = OfflinePartnerMarkersCache.toggleFavorite(
            context = context,
            partnerId = request.partnerId,
            goodId = request.goodId,
            favorite = add
        )
        enqueueFavoriteOutbox(request, add)
        return snap
    }

    private suspend fun enqueueFavoriteOutbox(request: FavoriteItemRequestDTO, add: Boolean) {
        // For add=true a queued REMOVE is the opposite action and ADD is the one wanted, and the
        // reverse for add=false.
        val neg = if (add) "REMOVE" else "ADD"
        val wanted = if (add) "ADD" else "REMOVE"
        val related = dao.outboxByKinds(listOf("FAVORITE"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        for (e in related) {
            val p = gson.fromJson(e.payloadJson, OfflineFavoriteOutboxPayload::class.java) ?: continue
            if (p.request.partnerId != request.partnerId || p.request.goodId != request.goodId) continue
            // Противоположное действие ещё не отправлено: оба взаимно гасятся.
            if (p.action == neg) {
                // The server never received the opposite action, so dropping it and adding nothing
                // leaves the server state as it was.
                dao.deleteOutboxEntry(e.id)
                return
            }
            // The same action is already queued, so a second entry would only duplicate it.
            if (p.action == wanted) return
        }
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "FAVORITE",
                baseOperId = 71,
                referenceId = request.goodId,
                payloadJson = gson.toJson(
                    OfflineFavoriteOutboxPayload(
                        action = wanted,
                        request = request
                    )
                )
            )
        )
    }

    suspend fun allocateNextInvoiceNumber(objectId: Int): String {
        DetailedOpsLog.settlementInvoice("allocateNextInvoiceNumber objectId=$objectId (OperType=101)")
        return try {
            val raw = allocateClientAcct(
                operationType = 101,
                objectId = objectId
            )
            val formatted = formatInvoiceNumber(raw)
            DetailedOpsLog.settlementInvoice("allocateNextInvoiceNumber OK raw=$raw formatted=$formatted")
            formatted
        } catch (e: Exception) {
            DetailedOpsLog.settlementInvoice("allocateNextInvoiceNumber FAIL objectId=$objectId: ${e.message}")
            // Rethrown after logging, so the caller still gets the failure and no number is
            // returned.
            throw e
        }
    }

    suspend fun allocateCreditNoteInvoiceNumber(objectId: Int, relatedInvoiceNumber: String): String {
        // Корректировки используют ту же нумерацию, что и продажи; relatedInvoiceNumber не используется.
        return allocateNextInvoiceNumber(objectId)
    }

}
