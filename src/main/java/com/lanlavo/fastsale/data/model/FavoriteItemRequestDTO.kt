package com.lanlavo.fastsale.data.model

/** Добавяне/махане на стока в „Любими“ на партньор. */
data class FavoriteItemRequestDTO(
    val partnerId: Int = 0,
    val goodId: Int = 0,
    val locationId: Int = 0,
    val userId: Int = 0,
    val deviceId: Int = 0
)
