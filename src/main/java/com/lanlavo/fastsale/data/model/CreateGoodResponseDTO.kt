package com.lanlavo.fastsale.data.model

/** Отговор при създаване на стока. */
data class CreateGoodResponseDTO(
    val item: ItemDTO? = null
)
