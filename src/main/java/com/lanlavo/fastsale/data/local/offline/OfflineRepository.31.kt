package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import kotlin.math.abs

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        /**
         * The application context is stored, so the singleton never holds on to an Activity.
         */
        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Поправя [goodId] на редовете за продажба по баркод или каталожен номер от сървърния каталог
     * и проверява дали стоките имат ДДС група.
     */
    private suspend fun repairSaleGoodIdsFromServerCatalog(
        rows: List<CreateOperationDTO>,
    ): Pair<List<CreateOperationDTO>, String?> {
        // The first row alone decides whether the list is handled. An empty list is returned as
        // is.
        val first = rows.firstOrNull() ?: return rows to null
        if (first.operationType != 2 && first.operationType != 16) {
            return rows to null
        }
        // An exception or unsuccessful response returns the rows unchanged with no message.
        val itemsResp = try {
            api.getItems(limit = 20_000)
        } catch (e: Throwable) {
            null
        }
        if (itemsResp == null || !itemsResp.isSuccessful) return rows to null
        val serverItems = itemsResp.body().orEmpty().filter { !it.deleted }
        if (serverItems.isEmpty()) return rows to null
        OfflineMasterDataCache.writeItems(context, serverItems)
        val byId = serverItems.associateBy { it.id }
        // The first item carrying a barcode keeps it.
        val byBarcode = serverItems
            .flatMap { item ->
                listOfNotNull(item.barcode, item.barcode2, item.barcode3)
                    .mapNotNull { barcode -> barcode.trim().takeIf { it.isNotEmpty() }?.let { it to item } }
            }
            .distinctBy { it.first }
            .toMap()

        var repaired = false
        val out = rows.map { row ->
            if (row.goodId in byId) return@map row
            val codes = listOf(row.goodBarcode1, row.goodBarcode2, row.goodBarcode3)
                .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            // Only the first non-empty barcode is looked up. If it is not in the catalog, barcode2
            // and barcode3 are not tried and the match falls back to catalog1.
            var serverItem = codes.firstOrNull()?.let { byBarcode[it] }
            if (serverItem == null) {
                val catalog1 = row.goodCatalog1?.trim()?.takeIf { it.isNotEmpty() }
                if (catalog1 != null) {
                    serverItem = serverItems.firstOrNull { item ->
                        item.catalog1?.trim()?.equals(catalog1, ignoreCase = true) == true
                    }
                }
            }
            if (serverItem != null && serverItem.id != row.goodId) {
                repaired = true
                row.copy(goodId = serverItem.id)
            } else {
                row
            }
        }
        // Validation runs on the repaired rows and stops at the first failing row, returning the
        // repaired rows together with that row's message.
        for (row in out) {
            val item = byId[row.goodId]
            val displayName = row.goodName?.trim().orEmpty().ifBlank { item?.name.orEmpty() }
                .ifBlank { "ID ${row.goodId}" }
            if (item == null) {
                return out to "Стока „$displayName“ (ID ${row.goodId}) липсва в Microinvest. Обновете " +
                    "каталога в приложението или коригирайте стоката в Склад Pro."
            }
            val vatRate = item.vatRatePercent ?: 0.0
            val vatGroup = item.vatGroup?.trim()?.ifEmpty { null }
            // A missing rate counts as 0.0, and anything up to 0.0001 counts as zero. A row fails
            // only when both the rate and the group are missing.
            if (vatRate <= 0.0001 && vatGroup == null) {
                return out to "На стока „$displayName“ (ID ${row.goodId}) липсва ДДС група в " +
                    "Microinvest. Задайте данъчна група в Склад Pro и опитайте отново."
            }
        }
        // When no goodId changed, the untouched input list is returned instead of the mapped copy.
        return (if (repaired) out else rows) to null
    }

    /**
     * Локален ремонт за sale без мрежа: лот от кеша (достъпна наличност),
     * себестойност от кеша на номенклатурата.
     */
    private fun repairSalePayloadFromLocalCatalog(
        rows: List<CreateOperationDTO>,
        lotsByItemOverride: Map<Int, List<StoreDTO>>? = null,
    ): List<CreateOperationDTO> {
        val first = rows.firstOrNull() ?: return rows
        if (first.operationType != 2 && first.operationType != 16) {
            return rows
        }
        val workMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getInt("work_mode", 0)
        val itemsById = OfflineMasterDataCache.readItems(context).associateBy { it.id }
        val lotsByItem = lotsByItemOverride ?: OfflineMasterDataCache.readStoreLotsByItem(context)
        return rows.map { row ->
            repairSaleRowFromLocalCatalog(row, workMode, itemsById, lotsByItem)
        }
    }

    private fun repairSaleRowFromLocalCatalog(
        row: CreateOperationDTO,
        workMode: Int,
        itemsById: Map<Int, ItemDTO>,
        lotsByItem: Map<Int, List<StoreDTO>>,
    ): CreateOperationDTO {
        // A lot with a null quantity or a quantity up to 1e-9 counts as empty and is never
        // matched.
        val cached = lotsByItem[row.goodId].orEmpty().filter { (it.quantity ?: 0.0) > 1e-9 }
        val match = if (workMode == 0 || workMode == 1) {
            // A lot whose price is within 1e-6 of priceIn is preferred. Otherwise the first
            // stocked lot is used.
            cached.firstOrNull { abs((it.price ?: 0.0) - row.priceIn) < 1e-6 } ?: cached.firstOrNull()
        } else {
            findServerLotForSaleRepair(row, cached, lotsByItem[row.goodId].orEmpty())
        }
        val withLot = if (match != null) {
            val unitPrice = match.price ?: 0.0
            val priceAligned = if (abs(row.priceIn - unitPrice) > 1e-6) {
                row.copy(priceIn = unitPrice)
            } else {
                row
            }
            if (workMode == 0 || workMode == 1) {
                priceAligned.copy(
                    lot = "",
                    lotId = match.lotId ?: 1,
                )
            } else {
                // A blank or null lot name becomes "NA", and a non-positive lotId becomes 1. Lot
                // details already on the row win over the lot's own.
                val matchedLot = match.lot?.trim()?.ifBlank { "NA" } ?: "NA"
                priceAligned.copy(
                    lot = matchedLot,
                    lotId = match.lotId?.takeIf { it > 0 } ?: 1,
                    lotEndDate = priceAligned.lotEndDate ?: match.endDate,
                    lotSerialNo = priceAligned.lotSerialNo ?: match.serialNumber,
                    lotProductionDate = priceAligned.lotProductionDate ?: match.productionDate,
                    storageLocation = priceAligned.storageLocation ?: match.storageLocation,
                )
            }
        } else if (workMode == 0 || workMode == 1) {
            // Без наличен лот: себестойност от последната доставка или от номенклатурата.
            val priceFix = if (row.priceIn > 1e-9) {
                // The last delivery price is preferred over the catalog priceIn. Each must exceed
                // 1e-9, and rows with zero priceIn keep it.
                val last = itemsById[row.goodId]?.lastDeliveryPriceIn?.takeIf { it > 1e-9 }
                    ?: itemsById[row.goodId]?.priceIn?.takeIf { it > 1e-9 }
                if (last != null && abs(row.priceIn - last) > 1e-6) row.copy(priceIn = last) else row
            } else {
                row
            }
            val legacyLot = priceFix.lot.trim()
            // An "NA" lot in any case is cleared to empty, and lotId is forced positive.
            if (legacyLot.equals("NA", ignoreCase = true)) {
                priceFix.copy(lot = "", lotId = priceFix.lotId?.takeIf { it > 0 } ?: 1)
            } else {
                priceFix
            }
        } else {
            row
        }
        return withLot
    }

}
