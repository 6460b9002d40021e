package com.lanlavo.fastsale.util

import com.lanlavo.fastsale.data.model.StoreDTO
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * Правила за офлайн наличности: закръгляне на количества, агрегиране на редове от склада по стока
 * и ключ на партида.
 */
object StoreQuantityRules {

    /** Quantities are kept to 3 decimals, as the documents show them. */
    private const val QTY_SCALE = 1000.0

    private fun normalizeQty(q: Double): Double = round(q * QTY_SCALE) / QTY_SCALE

    /** A quantity that rounds to zero is no stock at all. */
    fun isMeaningful(q: Double): Boolean = abs(normalizeQty(q)) > 0.0

    /** Временните (локални) партиди имат отрицателни LotID. */
    fun isProvisionalLotId(lotId: Int?): Boolean = lotId != null && lotId < 0

    fun normalizeStoreMap(map: Map<Int, Double>): Map<Int, Double> =
        map.mapValues { (_, q) -> normalizeQty(q) }

    /** Goods with no id and lots that round to zero are dropped; a good left with no lot loses its key. */
    fun normalizeStoreLotsByItem(map: Map<Int, List<StoreDTO>>): Map<Int, List<StoreDTO>> =
        map.filterKeys { it > 0 }
            .mapValues { (_, lots) ->
                lots.map { it.copy(quantity = it.quantity?.let(::normalizeQty)) }
                    .filter { isMeaningful(it.quantity ?: 0.0) }
            }
            .filterValues { it.isNotEmpty() }

    /**
     * Редовете от склада (по партиди) → количество по стока и партиди по стока. Rows of one good
     * with the same lot key are merged into one lot with the summed quantity.
     */
    fun aggregateStoreRows(rows: List<StoreDTO>): Pair<Map<Int, Double>, Map<Int, List<StoreDTO>>> {
        val qty = linkedMapOf<Int, Double>()
        val lots = linkedMapOf<Int, LinkedHashMap<String, StoreDTO>>()
        for (row in rows) {
            if (row.goodId <= 0) continue
            val q = row.quantity ?: 0.0
            qty[row.goodId] = (qty[row.goodId] ?: 0.0) + q
            val byKey = lots.getOrPut(row.goodId) { linkedMapOf() }
            val key = storeLotIdentityKey(row)
            val prev = byKey[key]
            byKey[key] = if (prev == null) row else prev.copy(quantity = (prev.quantity ?: 0.0) + q)
        }
        return normalizeStoreMap(qty) to normalizeStoreLotsByItem(lots.mapValues { it.value.values.toList() })
    }

    /**
     * Ключ на партида в рамките на една стока: LotID, име на партида (празно = NA), цена, срок,
     * сериен номер, дата на производство и място на съхранение.
     */
    fun storeLotIdentityKey(s: StoreDTO): String = listOf(
        (s.lotId ?: 1).toString(),
        s.lot.orEmpty().trim().ifBlank { "NA" }.uppercase(Locale.ROOT),
        String.format(Locale.US, "%.6f", s.price ?: 0.0),
        s.endDate.orEmpty().trim().take(10),
        s.serialNumber.orEmpty().trim(),
        s.productionDate.orEmpty().trim().take(10),
        s.storageLocation.orEmpty().trim(),
    ).joinToString("|")
}
