package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * JSON-payload оффлайн-задачи создания нового товара.
 */
data class OfflineGoodOutboxPayload(
    @SerializedName("local_good_id") val localGoodId: Int,
    @SerializedName("request")       val request: CreateGoodRequestDTO
)
