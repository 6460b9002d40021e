package com.lanlavo.fastsale.data.model

/** Група партньори. */
data class PartnersGroupDTO(
    val id: Int = 0,
    val code: String = "",
    val name: String = ""
)
