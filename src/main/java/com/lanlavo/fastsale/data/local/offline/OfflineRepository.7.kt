package com.lanlavo.fastsale.data.local.offline

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastsale.data.model.CreateOperationDTO

@SuppressLint("StaticFieldLeak")
class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // The application context is stored, so the process-wide instance holds no
                // Activity; the second null check inside the lock stops two threads from each
                // building an instance.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }

    private val dao = AppDatabase.get(context).offlineDao()

    private val gson = Gson()

    /** Înainte de upload, înlocuiește lot_id din rânduri cu valoarea care se trimite la server. */
    private fun stripProvisionalLotIdsForUpload(rows: List<CreateOperationDTO>): List<CreateOperationDTO> {
        // The first row's operation type decides for the whole list; an empty list is returned
        // unchanged.
        if (rows.firstOrNull() == null || !usesLotPartyResolution(rows.first().operationType)) return rows
        return rows.map { row ->
            val forUpload = lotIdForServerUpload(row)
            if (forUpload != row.lotId) row.copy(lotId = forUpload) else row
        }
    }

    /**
     * După create, backend poate remapa lot_id. Folosește `lines[].lot_id` din răspuns.
     */
    fun mergeLotIdsFromCreateResponse(localRows: List<CreateOperationDTO>, responseBody: String?): List<CreateOperationDTO> {
        if (localRows.isEmpty()) return localRows
        if (responseBody.isNullOrBlank()) return localRows
        val root = runCatching { gson.fromJson(responseBody, JsonObject::class.java) }.getOrNull() ?: return localRows
        val linesEl = root.get("lines")
        if (linesEl == null || !linesEl.isJsonArray) return localRows
        val arr = linesEl.asJsonArray
        // Response lines are matched to local rows by position; rows beyond the response array
        // keep their lot_id.
        return localRows.mapIndexed { i, row ->
            if (i >= arr.size()) return@mapIndexed row
            if (!arr[i].isJsonObject) return@mapIndexed row
            val o = arr[i].asJsonObject
            val respLot = o.get("lot_id")?.takeIf { !it.isJsonNull }?.asInt ?: return@mapIndexed row
            // Only a server lot_id above 1 replaces the local value.
            if (respLot > 1) row.copy(lotId = respLot) else row
        }
    }

    /**
     * Când serverul remapă lot_id, actualizează payload/outbox și cache-ul local de lot+depozit.
     */
    private suspend fun applyResolvedLotIdsAfterUpload(
        entry: OfflineOutboxEntity,
        localRows: List<CreateOperationDTO>,
        responseObj: JsonObject?
    ) {
        if (responseObj == null) return
        val linesEl = responseObj.get("lines") ?: return
        if (!linesEl.isJsonArray) return
        val remaps = mutableListOf<Pair<Int, Int>>()
        var patched = localRows.toMutableList()
        var idx = 0
        for (el in linesEl.asJsonArray) {
            if (!el.isJsonObject) {
                // idx advances on every skip so it stays aligned with the response line index.
                idx++
                continue
            }
            val respLot = el.asJsonObject.get("lot_id")?.takeIf { !it.isJsonNull }?.asInt ?: run {
                idx++
                continue
            }
            if (respLot <= 1) {
                idx++
                continue
            }
            val old = localRows.getOrNull(idx)?.lotId ?: run {
                idx++
                continue
            }
            // Only a local lot_id of 1 or lower that differs from the server value is rewritten.
            if (old != respLot && old <= 1) {
                remaps.add(old to respLot)
                patched[idx] = patched[idx].copy(lotId = respLot)
                localRows.getOrNull(idx)?.let { lr ->
                    remapLocalStoreLotId(lr.goodId, old, respLot, lr.lot, lr.priceIn)
                }
            }
            idx++
        }
        if (remaps.isEmpty()) return
        val newPayload = gson.toJson(patched)
        // This entry is patched first, then every pending sales entry that still carries the old
        // ids.
        dao.updateOutboxPayload(entry.id, newPayload)
        val seen = mutableSetOf<Int>()
        for ((from, to) in remaps) {
            // Each old id is remapped once; if it maps to two server ids, the first one wins.
            if (seen.add(from)) remapLotIdInPendingOutbox(from, to)
        }
    }

    private fun remapLocalStoreLotId(goodId: Int, fromLotId: Int, toLotId: Int, lotName: String, priceIn: Double) {
        if (goodId <= 0 || fromLotId == toLotId) return
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        val list = map[goodId]?.toMutableList() ?: return
        // A blank lot name counts as "NA", and prices match within 1e-6.
        val nrm = lotName.trim().ifBlank { "NA" }
        val i = list.indexOfFirst { li ->
            (li.lotId ?: 0) == fromLotId &&
                (li.lot ?: "").trim().ifBlank { "NA" }.equals(nrm, ignoreCase = true) &&
                kotlin.math.abs((li.price ?: 0.0) - priceIn) < 1e-6
        }
        if (i < 0) return
        val old = list[i]
        val j = list.indexOfFirst { li ->
            (li.lotId ?: 0) == toLotId &&
                (li.lot ?: "").trim().ifBlank { "NA" }.equals(nrm, ignoreCase = true) &&
                kotlin.math.abs((li.price ?: 0.0) - priceIn) < 1e-6
        }
        // If an entry with the target id already exists, the quantities are merged (2 + 5 = 7) and
        // the old entry is removed; otherwise the old entry is relabelled in place.
        if (j >= 0 && j != i) {
            val keep = list[j]
            list[j] = keep.copy(quantity = (keep.quantity ?: 0.0) + (old.quantity ?: 0.0))
            list.removeAt(i)
        } else {
            list[i] = old.copy(lotId = toLotId)
        }
        map[goodId] = list
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    private suspend fun remapLotIdInPendingOutbox(fromLotId: Int, toLotId: Int) {
        if (fromLotId == toLotId) return
        val salesKinds = setOf(
            "SALE",
            "DELIVERY",
            "STORNO",
            "CREDIT",
            "RECLAMATION"
        )
        for (e in dao.pendingOutboxOrdered()) {
            if (e.kind !in salesKinds) continue
            val rows = parseOperationRows(e.payloadJson) ?: continue
            var changed = false
            val next = rows.map { r ->
                if (r.lotId == fromLotId) {
                    changed = true
                    r.copy(lotId = toLotId)
                } else {
                    r
                }
            }
            if (changed) {
                dao.updateOutboxPayload(e.id, gson.toJson(next))
            }
        }
    }
}
