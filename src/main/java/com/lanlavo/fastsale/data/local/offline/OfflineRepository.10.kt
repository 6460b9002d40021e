package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastsale.data.model.CreateGoodRequestDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineGoodOutboxPayload
import com.lanlavo.fastsale.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastsale.data.model.toPartnerItemMarkerMaps
import java.util.Locale

class OfflineRepository private constructor(
    private val context: Context,
    val dao: OfflineDao,
    private val gson: Gson,
) {
    suspend fun enqueueLocalGood(request: CreateGoodRequestDTO): ItemDTO {
        val existingItems = OfflineMasterDataCache.readItems(context)
        // The barcode is trimmed and compared case-insensitively against all three barcode fields;
        // a match throws, with a message that says whether the item is hidden.
        val barcode = request.barcode1.orEmpty().trim()
        if (barcode.isNotEmpty()) {
            val dup = existingItems.find { item ->
                listOf(item.barcode, item.barcode2, item.barcode3)
                    .any { it?.trim().equals(barcode, ignoreCase = true) }
            }
            if (dup != null) {
                val msg = if (dup.deleted) {
                    "Тази стока съществува с име: ${dup.name}, но е скрита."
                } else {
                    "Тази стока съществува с име: ${dup.name}"
                }
                error(msg)
            }
        }
        val assignedCode = request.code.orEmpty().trim().ifEmpty {
            suggestLocalGoodsCode(minFree = true)
        }
        if (assignedCode.isNotEmpty()) {
            // Code matching is exact after trimming and case-sensitive, unlike the barcode check.
            val duplicateCode = existingItems.any { it.code.orEmpty().trim() == assignedCode }
            if (duplicateCode) {
                error("Кодът „$assignedCode“ вече съществува.")
            }
        }
        // Local items get negative ids, one below the lowest existing local id.
        val nextLocalId = (existingItems.filter { it.id < 0 }.minOfOrNull { it.id } ?: 0) - 1
        val measure = request.measure.orEmpty().trim().ifEmpty { "бр." }
        val barcode1 = request.barcode1
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val catalog1 = request.catalog1
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        val displayName = request.name.trim()
        val localItem = ItemDTO(
            id = nextLocalId,
            code = assignedCode,
            barcode = barcode1,
            barcode2 = null,
            barcode3 = null,
            catalog = catalog1,
            name = displayName,
            nameAtLang = request.name.trim(),
            description = request.description
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            measure = measure,
            valueCreate = 0.0,
            valueUpdate = 0.0,
            price = 0.0,
            priceAtLang = 0.0,
            priceVip = 0.0,
            priceOpt = 0.0,
            sum = 0.0,
            sale = 0.0,
            saleAtLang = 0.0,
            saleVip = 0.0,
            saleOpt = 0.0,
            groupId = request.groupId.takeIf { it > 0 } ?: 1,
            deleted = false,
            group = null,
            labels = null,
        )
        // The queued request carries the resolved code, measure and groupId, so the server gets
        // the same values as the local item.
        val outReq = request.copy(
            code = assignedCode,
            measure = measure,
            groupId = localItem.groupId ?: 1,
        )
        val payloadJson = gson.toJson(
            OfflineGoodOutboxPayload(tempId = nextLocalId, request = outReq),
        )
        // The outbox row is written before the cache append, so a failed insert leaves the cache
        // unchanged.
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "GOOD",
                partnerId = 0,
                tempId = nextLocalId,
                payloadJson = payloadJson,
            ),
        )
        OfflineMasterDataCache.appendItem(context, localItem)
        return localItem
    }

    /** Следващ свободен/макс. код от items в кеш. */
    fun suggestLocalGoodsCode(minFree: Boolean): String {
        val used = OfflineMasterDataCache.readItems(context)
            .mapNotNull { it.code?.trim() }
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
            .toSet()
        if (minFree) {
            var slot = 1
            // For example, used codes {1, 2, 4} give "3"; non-numeric or non-positive codes are
            // ignored.
            while (slot in used) slot++
            return slot.toString()
        }
        // With {1, 2, 4} this gives "5"; an empty cache gives "1".
        val maxUsed = used.maxOrNull() ?: 0
        return (maxUsed + 1).toString()
    }

    fun loadLocalPartnerItemMarkers(partnerId: Int) =
        OfflinePartnerMarkersCache.read(context, partnerId)

    suspend fun savePartnerItemMarkersFromApi(
        partnerId: Int,
        rows: List<PartnerItemMarkerDTO>,
    ) {
        savePartnerItemMarkersMerged(partnerId, rows)
    }

    /**
     * След сървърен sync: записва snapshot, но прилага ФАВОРИТ от чакащи outbox операции.
     */
    suspend fun savePartnerItemMarkersMerged(
        partnerId: Int,
        rows: List<PartnerItemMarkerDTO>,
    ) {
        // Non-positive partner ids never reach the snapshot cache.
        if (partnerId <= 0) return
        val merged = mergeServerMarkersWithPendingFavorites(partnerId, rows)
        OfflinePartnerMarkersCache.saveSnapshot(context, partnerId, merged)
    }

    private suspend fun mergeServerMarkersWithPendingFavorites(
        partnerId: Int,
        serverRows: List<PartnerItemMarkerDTO>,
    ): OfflinePartnerMarkersCache.Snapshot {
        val (serverTypes, serverFavOrder) = serverRows.toPartnerItemMarkerMaps()
        val types = serverTypes.toMutableMap()
        val favOrder = serverFavOrder.toMutableMap()
        val sorted = pendingFavoritePayloadsForPartner(partnerId)
        for (payload in sorted) {
            val gid = payload.request.goodId
            if (gid <= 0) continue
            when (payload.action.uppercase(Locale.ROOT)) {
                "ADD" -> {
                    val st = types[gid]
                    // A pending ADD never overwrites an entry already of type 72; any other entry
                    // becomes type 71 with favourite order 0.0.
                    if (st != 72) {
                        types[gid] = 71
                        favOrder[gid] = 0.0
                    }
                }
                "REMOVE" -> {
                    // A pending REMOVE drops only type-71 entries, so other marker types from the
                    // server survive.
                    if (types[gid] == 71) {
                        types.remove(gid)
                        favOrder.remove(gid)
                    }
                }
            }
        }
        return OfflinePartnerMarkersCache.Snapshot(types, favOrder)
    }

    private suspend fun pendingFavoritePayloadsForPartner(
        partnerId: Int,
    ): List<OfflineFavoriteOutboxPayload> {
        // Both PENDING and ERROR entries count, so operations that failed to send still shape the
        // snapshot; sorting by outbox id replays them in insertion order, so the latest action per
        // good wins.
        return dao.outboxByKinds(listOf("FAVORITE")).asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .sortedBy { it.id }
            .mapNotNull { e ->
                gson.fromJson(e.payloadJson, OfflineFavoriteOutboxPayload::class.java)
            }
            .filter { it.request.partnerId == partnerId }
            .toList()
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }
}
