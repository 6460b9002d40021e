package com.lanlavo.fastsale.util

import com.lanlavo.fastsale.data.model.ItemDTO
import java.util.Locale

/**
 * Индекс баркод → стоки за сканера, построен веднъж за даден списък [ItemDTO] (и трите баркода).
 * Кодовете се сравняват подрязани и без значение на малки/главни букви.
 */
class BarcodeCatalogIndex private constructor(private val byCode: Map<String, List<ItemDTO>>) {

    /** The items whose barcode, barcode2 or barcode3 is [barcode]; empty when none. */
    fun find(barcode: String): List<ItemDTO> = byCode[key(barcode)].orEmpty()

    companion object {
        @Volatile
        private var cached: Pair<List<ItemDTO>, BarcodeCatalogIndex>? = null

        private fun key(code: String?): String = code.orEmpty().trim().uppercase(Locale.ROOT)

        /** The index of this list; asking again for the same list instance reuses it. */
        fun forItems(items: List<ItemDTO>): BarcodeCatalogIndex {
            cached?.let { (list, index) -> if (list === items) return index }
            val map = HashMap<String, MutableList<ItemDTO>>()
            for (item in items) {
                listOf(item.barcode, item.barcode2, item.barcode3)
                    .map { key(it) }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .forEach { map.getOrPut(it) { ArrayList(1) }.add(item) }
            }
            return BarcodeCatalogIndex(map).also { cached = items to it }
        }
    }
}
