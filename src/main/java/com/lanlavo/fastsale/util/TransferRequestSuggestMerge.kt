/*
 * Builds transfer-request suggestion lines by merging server baseline lines with local sales and
 * stock. For each good it adds up sales, averages them per sale day, works out the quantity needed
 * for the cover period and subtracts current stock. Goods whose rounded shortfall is not positive
 * are dropped. Missing text fields come from the catalog, and the result is sorted by name, then
 * by code.
 */
package com.lanlavo.fastsale.util

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.TransferRequestSuggestLineDTO

object TransferRequestSuggestMerge {

    /**
     * Local net sales of one good and its day count, which is used only when the baseline gives no
     * positive day count.
     */
    data class LocalSold(
        val netSold: Double,
        val saleDayCount: Int
    )

    /**
     * Сливане backend предложение с локални продажби/склад.
     * [sourceStockHint] — stock в избрания source обект (ползва се, когато API няма положително количество).
     * [localWorkStock] — работен склад на текущия обект (ако не е празен, замества текущото количество от API).
     */
    fun mergeLines(
        baselineLines: List<TransferRequestSuggestLineDTO>,
        localSoldByGood: Map<Int, LocalSold>,
        localWorkStock: Map<Int, Double>?,
        sourceStockHint: Map<Int, Double>?,
        coverDays: Int,
        catalogItems: List<ItemDTO>
    ): List<TransferRequestSuggestLineDTO> {
        /**
         * 0 cover days become 1, and 45 become 30.
         */
        val cover = coverDays.coerceIn(1, 30)
        /**
         * An empty map counts as absent; a non-empty one applies to every good, and goods missing
         * from it get 0.
         */
        val useLocalStock = localWorkStock?.isNotEmpty() == true
        val catalogById = catalogItems.associateBy { it.id }
        val goodIds = linkedSetOf<Int>()
        baselineLines.forEach { if (it.goodId > 0) goodIds.add(it.goodId) }
        localSoldByGood.keys.forEach { if (it > 0) goodIds.add(it) }

        /**
         * If the baseline repeats a goodId, the last line wins.
         */
        val baselineByGood = baselineLines.associateBy { it.goodId }
        val out = ArrayList<TransferRequestSuggestLineDTO>(goodIds.size)

        for (goodId in goodIds) {
            val api = baselineByGood[goodId]
            val local = localSoldByGood[goodId]
            val localSold = local?.netSold ?: 0.0
            // A good that is only local needs positive local sales; a good from the baseline goes
            // on even with none.
            if (api == null && localSold <= EPS) continue

            val totalSold = (api?.totalSold ?: 0.0) + localSold
            if (totalSold <= EPS) continue

            // The baseline day count comes first; the local count is raised to at least 1, so the
            // division below never uses 0.
            val saleDays = when {
                api != null && api.daysWithSales > 0 -> api.daysWithSales
                local != null -> local.saleDayCount.coerceAtLeast(1)
                else -> 1
            }

            // Example: 10 baseline + 4 local = 14 sold over 7 days is 2 per day; 7 cover days need
            // 14, and a current stock of 5 leaves 9.
            val avgPerDay = totalSold / saleDays
            val neededForCover = avgPerDay * cover
            val currentQty = when {
                useLocalStock -> localWorkStock?.get(goodId) ?: 0.0
                else -> api?.currentQty ?: 0.0
            }
            val rawSuggest = (neededForCover - currentQty).coerceAtLeast(0.0)
            if (rawSuggest <= EPS) continue

            // 0.4 rounds to 0 and is dropped; rounding is half-to-even, so 2.5 becomes 2.
            val suggestedQty = kotlin.math.round(rawSuggest).coerceAtLeast(0.0)
            if (suggestedQty <= 0.0) continue

            // The baseline source quantity wins only when it is positive; otherwise the hint is
            // used, or 0 if neither exists.
            val sourceQty = when {
                api?.sourceQty != null && api.sourceQty > EPS -> api.sourceQty
                sourceStockHint?.get(goodId) != null -> sourceStockHint[goodId] ?: 0.0
                else -> 0.0
            }

            val cat = catalogById[goodId]
            val code = api?.code ?: cat?.code
            val name = api?.name ?: cat?.name
            val measure1 = api?.measure1 ?: cat?.measure

            out.add(
                TransferRequestSuggestLineDTO(
                    goodId = goodId,
                    code = code,
                    name = name,
                    measure1 = measure1,
                    totalSold = totalSold,
                    daysWithSales = saleDays,
                    avgPerDay = roundForWire(avgPerDay),
                    currentQty = currentQty,
                    sourceQty = sourceQty,
                    neededForCover = roundForWire(neededForCover),
                    suggestedQty = suggestedQty
                )
            )
        }

        /**
         * Null names and codes sort as empty strings, so nameless lines come first.
         */
        return out.sortedWith(
            compareBy<TransferRequestSuggestLineDTO> { it.name?.lowercase() ?: "" }
                .thenBy { it.code?.lowercase() ?: "" }
        )
    }

    /**
     * Keeps four decimals, so 1.23456 becomes 1.2346.
     */
    private fun roundForWire(value: Double): Double {
        val scale = 10_000.0
        return kotlin.math.round(value * scale) / scale
    }

    private const val EPS = 1e-6
}
