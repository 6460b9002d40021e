package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * JSON-payload оффлайн-операций с избранным.
 */
data class OfflineFavoriteOutboxPayload(
    @SerializedName("action")  val action: String,
    @SerializedName("request") val request: FavoriteItemRequestDTO
)
