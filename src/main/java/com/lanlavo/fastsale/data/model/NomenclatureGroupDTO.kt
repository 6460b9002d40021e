package com.lanlavo.fastsale.data.model

/** Група от номенклатура (обекти, потребители). */
data class NomenclatureGroupDTO(
    val id: Int = 0,
    val code: String = "",
    val name: String = ""
)
