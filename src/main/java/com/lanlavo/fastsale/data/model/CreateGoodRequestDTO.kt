package com.lanlavo.fastsale.data.model

/** Нова стока. */
data class CreateGoodRequestDTO(
    val name: String = "",
    val code: String? = null,
    val barcode1: String? = null,
    val catalog1: String? = null,
    val description: String? = null,
    val measure: String? = null,
    val groupId: Int = 0,
    val vatGroupId: Int? = null
)
