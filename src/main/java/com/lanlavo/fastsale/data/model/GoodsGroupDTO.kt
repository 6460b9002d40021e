package com.lanlavo.fastsale.data.model

/** Група стоки; дървото се строи по parentCode (кодът на родителската група). */
data class GoodsGroupDTO(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val parentCode: String? = null
)
