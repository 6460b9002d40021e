package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.ExpiringLotReportRowDTO
import com.lanlavo.fastsale.data.model.ExpiringLotsReportDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.StockReportDTO
import com.lanlavo.fastsale.data.model.StockReportRowDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.util.OperationDocumentTotals
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class OfflineRepository private constructor(private val context: Context) {
    private val dao = OfflineDb.get(context).offlineDao()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // Stores the application context so the singleton never holds an Activity. The
                // second null check inside the lock, together with @Volatile, keeps two threads
                // from creating separate instances.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    suspend fun buildLocalStockReport(
        objectId: Int,
        searchQuery: String?,
        onlyPositive: Boolean
    ): StockReportDTO {
        // Offline stock balance per object, valued at the catalog sale price for the object's price group.
        val stockByItem = OfflineMasterDataCache.readStoreMap(context)
        val catalog = OfflineMasterDataCache.readItems(context)
        val location = OfflineMasterDataCache.readLocations(context).firstOrNull { it.id == objectId }
        // An object missing from the cached locations, or one without a price group, is priced
        // with group 0.
        val objectPriceGroup = location?.priceGroup ?: 0
        val q = searchQuery?.trim()?.lowercase().orEmpty()
        val rows = catalog
            .mapNotNull { item ->
                val qty = stockByItem[item.id] ?: 0.0
                // Quantities up to 0.0001 count as zero, so near-zero and negative balances are
                // dropped when onlyPositive is set.
                if (onlyPositive && qty <= 1e-4) return@mapNotNull null
                // A blank or null query matches every item.
                if (q.isNotEmpty()) {
                    val hay = listOf(item.name, item.code, item.barcode, item.barcode2, item.barcode3, item.catalog1)
                        .joinToString(" ")
                        .lowercase()
                    if (!hay.contains(q)) return@mapNotNull null
                }
                val salePrice = item.catalogSalePriceForObjectPriceGroup(objectPriceGroup)
                val stockValue = OperationDocumentTotals.roundMoney(qty * salePrice)
                StockReportRowDTO(
                    itemId = item.id,
                    itemCode = item.code,
                    itemBarcode = item.barcode,
                    itemName = item.name,
                    measure = item.measure,
                    quantity = qty,
                    salePrice = salePrice,
                    stockValue = stockValue
                )
            }
            .sortedBy {
                // Names that give no prefix number sort after all numbered ones. sortedBy is
                // stable, so those keep their catalog order.
                extractArticleFolderPrefixNumber(it.itemName ?: "") ?: Int.MAX_VALUE
            }

        // Each row value is already rounded, and the sum is rounded again to drop floating-point
        // drift from adding them.
        val total = OperationDocumentTotals.roundMoney(rows.sumOf { it.stockValue })
        return StockReportDTO(objectId = objectId, totalValue = total, rows = rows)
    }

    suspend fun buildLocalExpiringLotsReport(
        objectId: Int,
        searchQuery: String?
    ): ExpiringLotsReportDTO {
        val lotsByItem = OfflineMasterDataCache.readStoreLotsByItem(context)
        val items = OfflineMasterDataCache.readItems(context)
        return buildExpiringLotsFromStoreLots(objectId, lotsByItem, items, searchQuery)
    }

    /** Builds the expiring-lots report from store lots; rows are sorted by end date, item name, then lot label. */
    fun buildExpiringLotsFromStoreLots(
        objectId: Int,
        lotsByItem: Map<Int, List<StoreDTO>>,
        items: List<ItemDTO>,
        searchQuery: String?
    ): ExpiringLotsReportDTO {
        val itemsById = items.associateBy { it.id }
        val q = searchQuery?.trim()?.lowercase().orEmpty()
        val rows = ArrayList<ExpiringLotReportRowDTO>()
        for ((itemId, stores) in lotsByItem) {
            // Lots whose item is not in the catalog are skipped.
            val item = itemsById[itemId] ?: continue
            for (s in stores) {
                val qty = s.quantity ?: 0.0
                if (qty <= 1e-4) continue
                // Lots with no objectId are kept for every object. An objectId of 0 or less keeps
                // lots from all objects.
                if (objectId > 0 && s.objectId != null && s.objectId != objectId) continue
                if (q.isNotEmpty()) {
                    val hay = listOf(
                        item.name,
                        item.code,
                        item.barcode,
                        s.lot,
                        s.serialNumber,
                        s.storageLocation
                    ).joinToString(" ").lowercase()
                    if (!hay.contains(q)) continue
                }
                rows += ExpiringLotReportRowDTO(
                    itemId = itemId,
                    itemCode = item.code,
                    name = item.name,
                    measure = item.measure,
                    lot = s.lot,
                    endDate = s.endDate,
                    serialNumber = s.serialNumber,
                    productionDate = s.productionDate,
                    storageLocation = s.storageLocation,
                    quantity = qty
                )
            }
        }
        val sorted = rows.sortedWith(
            compareBy(
                { parseLotEndDateSortKey(it.endDate) },
                { (it.name ?: "").lowercase() },
                { (expiringLotDisplayLabel(it.lot)).lowercase() }
            )
        )
        return ExpiringLotsReportDTO(objectId = objectId, rows = sorted)
    }

    private fun parseLotEndDateSortKey(raw: String?): Long {
        if (raw.isNullOrBlank()) return Long.MAX_VALUE
        return runCatching {
            // Only the first 10 characters are parsed as yyyy-MM-dd, so a trailing time part is
            // ignored. Blank or unparseable dates sort last.
            LocalDate.parse(raw.trim().take(10), DateTimeFormatter.ISO_LOCAL_DATE)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrDefault(Long.MAX_VALUE)
    }

    private fun expiringLotDisplayLabel(lot: String?): String {
        val t = lot?.trim().orEmpty()
        // A blank lot and any casing of "na" both become "NA", so those rows sort together.
        if (t.isEmpty() || t.equals("NA", ignoreCase = true)) return "NA"
        return t
    }

    private suspend fun buildLocalRecapitulationReportOutboxEntries(
        fromEpochMs: Long,
        kinds: Array<OfflineOutboxKind>
    ): List<OfflineOutboxEntity> {
        // Unsent outbox entries of the given kinds, created at or after fromEpochMs (all when fromEpochMs <= 0).
        val pendingKinds =
            kinds.flatMap { k -> dao.outboxByKinds(listOf(k.name)) }
        return pendingKinds
            .filter { it.status != "SENT" }
            .filter { fromEpochMs <= 0L || it.createdAtEpochMs >= fromEpochMs }
    }

    // Document count and summed document totals; objectId <= 0 takes every object.
    private fun buildLocalRecapitulationReportDocAgg(
        objectId: Int,
        entries: List<OfflineOutboxEntity>
    ): Pair<Int, Double> {
        var docCount = 0
        var amount = 0.0
        for (o in entries) {
            // Payloads that fail to parse or have no rows are not counted.
            val rows = parseOperationRows(o.payloadJson) ?: continue
            if (rows.isEmpty()) continue
            val first = rows.first()
            // The document's object is taken from its first row only.
            if (objectId > 0 && first.objectId != objectId) continue
            docCount += 1
            amount += documentTotalFromRows(rows)
        }
        return docCount to amount
    }
}
