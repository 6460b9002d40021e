package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import kotlin.math.abs

class OfflineRepository private constructor(context: Context) {
    private val context: Context = context.applicationContext

    companion object {
        @Volatile private var instance: OfflineRepository? = null
        /**
         * Double-checked locking, so only one instance is ever created.
         */
        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }

    }
    
    private fun adjustLocalStoreLotsAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        val workMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("work_mode", 0)
        // Work modes 0 and 1 keep stock without lots.
        if (workMode == 0 || workMode == 1) {
            adjustLocalStoreLotsLotlessAfterOperation(rows, sign, objectId)
            return
        }

        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            if (row.goodId <= 0) return@forEach
            // A null or 0 lotId is stored as 1, and a blank lot becomes "NA".
            val resolvedLotId = row.lotId?.takeIf { it != 0 } ?: 1
            val resolvedLot = row.lot.trim().ifBlank { "NA" }
            val list = map[row.goodId].orEmpty().toMutableList()
            var idx = list.indexOfFirst { line -> localStoreLotMatches(line, row) }
            // Only `sign` sets the direction; the row's own sign is dropped. For example, sign -1
            // with qtty 3 or -3 both give -3.
            val delta = sign * abs(row.qtty)
            // A decrease with no matching line has nothing to subtract from, so the row is
            // skipped.
            if (delta <= 0.000000001 && idx < 0) {
                return@forEach
            }
            if (idx >= 0) {
                val existing = list[idx]
                val prev = existing.quantity ?: 0.0
                // Quantity is floored at 0, and in this mode the line is kept even at 0.
                val nextQty = (prev + delta).coerceAtLeast(0.0)
                list[idx] = existing.copy(
                    quantity = nextQty,
                    price = row.priceIn,
                    lotId = resolvedLotId,
                    endDate = row.lotEndDate ?: existing.endDate,
                    serialNumber = row.lotSerialNo ?: existing.serialNumber,
                    productionDate = row.lotProductionDate ?: existing.productionDate,
                    storageLocation = row.storageLocation ?: existing.storageLocation,
                )
            } else if (delta > 0.0001) {
                list += StoreDTO(
                    id = objectId.takeIf { it > 0 },
                    goodId = row.goodId,
                    quantity = delta,
                    price = row.priceIn,
                    lot = resolvedLot,
                    lotId = resolvedLotId,
                    endDate = row.lotEndDate,
                    serialNumber = row.lotSerialNo,
                    productionDate = row.lotProductionDate,
                    storageLocation = row.storageLocation,
                )
            }
            // A good whose list is empty loses its key, so the cache never holds empty lists.
            if (list.isEmpty()) map.remove(row.goodId) else map[row.goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    /** Non-lot mode: rows are merged into lotless store entries, matched by price first. */
    private fun adjustLocalStoreLotsLotlessAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            if (row.goodId <= 0) return@forEach
            val incomingPrice = row.priceIn
            val list = map[row.goodId].orEmpty().toMutableList()
            val idx = list.indexOfFirst { line ->
                val lotEmpty = (line.lot.orEmpty().trim().isEmpty() || line.lot.orEmpty().trim().equals("NA", ignoreCase = true))
                // A price match is tried first, against lines whose lot is blank or "NA" and whose
                // lotId is 1 (null counts as 1), within 0.000001. The fallback takes any blank-lot
                // line with lotId 1 at any price, but never an "NA" line.
                lotEmpty && (line.lotId ?: 1) == 1 && abs((line.price ?: 0.0) - incomingPrice) < 0.000001
            }.takeIf { it >= 0 }
                ?: list.indexOfFirst { line ->
                    line.lot.orEmpty().trim().isEmpty() && (line.lotId ?: 1) == 1
                }
            val delta = sign * abs(row.qtty)
            if (idx >= 0) {
                val existing = list[idx]
                val newQty = ((existing.quantity ?: 0.0) + delta).coerceAtLeast(0.0)
                // Unlike lot mode, a line that falls to 0.0001 or below is removed from the list.
                if (newQty <= 0.0001) {
                    list.removeAt(idx)
                } else {
                    list[idx] = existing.copy(
                        id = objectId.takeIf { it > 0 },
                        quantity = newQty,
                        price = incomingPrice,
                        lot = "",
                        lotId = 1,
                    )
                }
            } else if (delta > 0.0001) {
                list += StoreDTO(
                    id = objectId.takeIf { it > 0 },
                    goodId = row.goodId,
                    quantity = delta,
                    price = incomingPrice,
                    lot = "",
                    lotId = 1,
                )
            }
            if (list.isEmpty()) map.remove(row.goodId) else map[row.goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    private fun updateLocalItemPricesAfterPurchase(rows: List<CreateOperationDTO>) {
        val items = OfflineMasterDataCache.readItems(context).toMutableList()
        var changed = false
        rows.forEach { row ->
            if (row.priceIn <= 0.0) return@forEach
            val idx = items.indexOfFirst { it.id == row.goodId }
            if (idx < 0) return@forEach
            val item = items[idx]
            // The purchase price overwrites both priceIn and priceOut.
            items[idx] = item.copy(priceIn = row.priceIn, priceOut = row.priceIn)
            changed = true
        }
        if (changed) {
            OfflineMasterDataCache.writeItems(context, items)
        }
    }

    private fun syncLogContext(): Pair<String, String> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return Pair(
            prefs.getString("object_name", "")?.trim().orEmpty(),
            prefs.getString("user_name", "")?.trim().orEmpty(),
        )
    }

    private suspend fun resolveBaseCurrencyCode(): String {
        // The cached code is returned without a network call. A failed request or an exception
        // returns "EUR" without caching it. A successful reply is cached, and a blank reply is
        // cached as "EUR".
        OfflineMasterDataCache.readBaseCurrencyCode(context)?.let { return it }
        return try {
            val response = getApi().getBaseCurrency()
            if (!response.isSuccessful) {
                "EUR"
            } else {
                val code = response.body()?.currency?.trim().orEmpty().ifBlank { "EUR" }
                OfflineMasterDataCache.saveBaseCurrencyCode(context, code)
                code
            }
        } catch (_: Throwable) {
            "EUR"
        }
    }

    /**
     * An id of zero or less falls back to the stored user_id, which defaults to 0.
     */
    private fun resolveSyncUserId(explicitUserId: Int): Int =
        if (explicitUserId > 0) explicitUserId
        else context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("user_id", 0)

    private fun resolveSyncObjectId(explicitObjectId: Int): Int =
        if (explicitObjectId > 0) explicitObjectId
        else context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", 0)
}
