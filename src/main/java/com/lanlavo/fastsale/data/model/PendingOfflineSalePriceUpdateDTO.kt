package com.lanlavo.fastsale.data.model

/** Нова продажна цена, въведена при оффлайн доставка; изпраща се след качването ѝ. */
data class PendingOfflineSalePriceUpdateDTO(
    val itemId: Int = 0,
    val objectPriceGroup: Int = 0,
    val newPrice: Double = 0.0
)

/** Промяна на продажната цена на стока за ценова група. */
data class UpdateSalePriceRequestDTO(
    val itemId: Int = 0,
    val objectPriceGroup: Int = 0,
    val newPrice: Double = 0.0
)
