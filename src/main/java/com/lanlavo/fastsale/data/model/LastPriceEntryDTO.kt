package com.lanlavo.fastsale.data.model

/** Последна цена на стока за партньора. */
data class LastPriceEntryDTO(
    val price: Double = 0.0,
    val date: String? = null
)
