package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/** Зависимый обмен, отброшенный вместе с корневым. */
data class OfflineDiscardCascadedDTO(
    @SerializedName("outbox_id")   val outboxEntryId: Long,
    @SerializedName("kind")        val kind: String? = null,
    @SerializedName("payload_json") val payloadJson: String? = null,
    @SerializedName("last_error")  val serverError: String? = null,
)
