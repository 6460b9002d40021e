package com.lanlavo.fastsale.data.model

/** Маркер на стока за партньор (71 = „Любими“); favoriteOrder подрежда любимите. */
data class PartnerItemMarkerDTO(
    val goodId: Int = 0,
    val markerType: Int = 0,
    val favoriteOrder: Double? = null
)

/** Marker type by good id, and favourite order by good id for rows that carry one. */
fun List<PartnerItemMarkerDTO>.toPartnerItemMarkerMaps(): Pair<Map<Int, Int>, Map<Int, Double>> {
    val types = LinkedHashMap<Int, Int>()
    val favOrder = LinkedHashMap<Int, Double>()
    forEach { row ->
        types[row.goodId] = row.markerType
        row.favoriteOrder?.let { favOrder[row.goodId] = it }
    }
    return types to favOrder
}
