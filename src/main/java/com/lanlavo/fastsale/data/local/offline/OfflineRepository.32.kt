package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.util.StoreQuantityRules
import kotlin.math.abs

class OfflineRepository private constructor(private val context: Context) {

    internal val dao = OfflineDatabase.get(context).dao()
    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding on to an Activity.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Ищет партию в ОС по идентичности продажи.
     */
    private fun findServerLotForSaleRepair(
        row: CreateOperationDTO,
        stockedLots: List<StoreDTO>,
        allLots: List<StoreDTO>
    ): StoreDTO? {
        // Lots with stock are searched before all lots, and exact local matches are tried before
        // the looser sale identity.
        stockedLots.firstOrNull { localStoreLotMatches(it, row) }?.let { return it }
        stockedLots.firstOrNull { storeLotMatchesSaleIdentity(it, row) }?.let { return it }
        allLots.firstOrNull { localStoreLotMatches(it, row) }?.let { return it }
        allLots.firstOrNull { storeLotMatchesSaleIdentity(it, row) }?.let { return it }

        // A blank lot name becomes "NA" and a missing or non-positive lot ID becomes 1, so rows
        // without lot data still match store lots normalized the same way.
        val lotName = row.lot.trim().ifBlank { "NA" }
        val lotId = row.lotId?.takeIf { it > 0 } ?: 1
        val needQty = abs(row.qtty)

        // Та же партия: имя (без учёта регистра) и ID партии.
        fun sameLotIdentity(lotName: String, lotId: Int, store: StoreDTO): Boolean {
            val storeLot = store.lot?.trim().orEmpty().ifBlank { "NA" }
            if (!storeLot.equals(lotName, ignoreCase = true)) return false
            val storeLotId = store.lotId?.takeIf { it > 0 } ?: 1
            return storeLotId == lotId
        }

        val pool = stockedLots.filter { sameLotIdentity(lotName, lotId, it) }
        if (pool.isEmpty()) return null

        val samePrice = pool.firstOrNull { s ->
            abs((s.price ?: 0.0) - row.priceIn) < 1e-6 &&
                (s.quantity ?: 0.0) + 1e-9 >= needQty
        }
        if (samePrice != null) return samePrice

        val anyPriceSameQty = pool.firstOrNull { s ->
            (s.quantity ?: 0.0) + 1e-9 >= needQty
        }
        if (anyPriceSameQty != null) return anyPriceSameQty

        // This is the last fallback: it takes the same-identity lot even when the price differs
        // and stock is short. It returns null only if no stocked lot has this name and ID.
        return pool.firstOrNull()
    }

    private fun storeLotMatchesSaleIdentity(store: StoreDTO, row: CreateOperationDTO): Boolean {
        val lotName = row.lot.trim().ifBlank { "NA" }
        val storeLot = store.lot?.trim().orEmpty().ifBlank { "NA" }
        if (!lotName.equals(storeLot, ignoreCase = true)) return false
        if (abs((store.price ?: 0.0) - row.priceIn) >= 1e-6) return false
        // Only the date part is compared. Two empty dates match.
        val ed1 = row.lotEndDate?.trim()?.take(10) ?: ""
        val ed2 = store.endDate?.trim()?.take(10) ?: ""
        if (ed1 != ed2 && (ed1.isNotEmpty() || ed2.isNotEmpty())) return false
        val sn1 = row.lotSerialNo?.trim().orEmpty()
        val sn2 = store.serialNumber?.trim().orEmpty()
        if (sn1 != sn2 && (sn1.isNotEmpty() || sn2.isNotEmpty())) return false
        val sl1 = row.storageLocation?.trim().orEmpty()
        val sl2 = store.storageLocation?.trim().orEmpty()
        return sl1 == sl2 || (sl1.isEmpty() && sl2.isEmpty())
    }

    /**
     * Остатки кассы с сервера, сгруппированные по товару.
     * При ошибке возвращаем null.
     */
    private suspend fun fetchStoreLotsFromServer(objectId: Int): Map<Int, List<StoreDTO>>? {
        if (objectId <= 0) return null
        return try {
            val resp = api.getStore(objectId, 50000)
            if (!resp.isSuccessful) return null
            val rows = resp.body().orEmpty()
            rows.groupBy { it.itemId }
        } catch (e: Throwable) {
            Log.w("OfflineSync", "fetchStoreLotsFromServer: ${e.message}")
            null
        }
    }

    /**
     * Применяет к локальной копии ОС все непосланные операции (PENDING/ERROR)
     * для кассы, кроме элемента [excludeOutboxId].
     */
    private suspend fun applyPendingOutboxStockToLocalStore(
        objectId: Int,
        excludeOutboxId: Long? = null
    ) {
        if (objectId <= 0) return
        val kinds = listOf("SALE", "DELIVERY", "STORNO", "CREDIT", "RECLAMATION")
        val listType = object : TypeToken<List<CreateOperationDTO>>() {}.type
        val pending = dao.outboxByKinds(kinds)
        for (dto in pending) {
            // This skips the operation the caller is handling, so its stock is not applied twice.
            if (excludeOutboxId != null && dto.id == excludeOutboxId) continue
            if (dto.status != "PENDING" && dto.status != "ERROR") continue
            // An unreadable payload is skipped so it does not stop the rest of the queue.
            val rows: List<CreateOperationDTO> = try {
                gson.fromJson<List<CreateOperationDTO>>(dto.payloadJson, listType) ?: emptyList()
            } catch (e: Throwable) {
                emptyList()
            }
            if (rows.isEmpty()) continue
            // The first row's object decides the whole batch.
            if (rows.first().objectId != objectId) continue
            applyLocalStockAfterOperation(rows)
        }
    }

    /**
     * Перезагружает локальные остатки кассы с сервера и заново применяет
     * непосланные операции из очереди.
     */
    private suspend fun refreshLocalStoreFromServer(objectId: Int) {
        if (objectId <= 0) return
        try {
            val resp = api.getStore(objectId, 50000)
            if (resp.isSuccessful) {
                val rows = resp.body().orEmpty()
                val (storeMap, lotsMap) = StoreQuantityRules.aggregateStoreRows(rows)
                OfflineMasterDataCache.replaceStoreAndLots(context, storeMap, lotsMap)
                // This must run after the replace, which would otherwise wipe the effect of unsent
                // operations.
                applyPendingOutboxStockToLocalStore(objectId)
            }
        } catch (e: Throwable) {
            Log.w("OfflineSync", "refreshLocalStoreFromServer: ${e.message}")
        }
    }
}
