package com.lanlavo.fastsale.data.model

/** Обект (склад/магазин) с ценовата му група. */
data class LocationDTO(
    val id: Int = 0,
    val name: String = "",
    val priceGroup: Int? = null
)
