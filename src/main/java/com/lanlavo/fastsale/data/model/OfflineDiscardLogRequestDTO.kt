package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * Тело запроса записи в журнал отброшенных оффлайн-операций.
 */
data class OfflineDiscardLogRequestDTO(
    @SerializedName("user_id")           val userId: Int,
    @SerializedName("user_name")         val userName: String? = null,
    @SerializedName("object_id")         val objectId: Int = 0,
    @SerializedName("object_name")       val objectName: String? = null,
    @SerializedName("device_id")         val deviceId: String? = null,
    @SerializedName("device_name")       val deviceName: String? = null,
    @SerializedName("kind")              val kind: String,
    @SerializedName("kind_label")        val kindLabel: String? = null,
    @SerializedName("document_label")    val documentLabel: String? = null,
    @SerializedName("document_number")   val documentNumber: Int = 0,
    @SerializedName("operation_type")    val operationType: Int = 0,
    @SerializedName("outbox_id")         val outboxId: Long = 0,
    @SerializedName("created_at_utc")    val createdAtUtc: String? = null,
    @SerializedName("discarded_at_utc")  val discardedAtUtc: String? = null,
    @SerializedName("last_error")        val lastError: String? = null,
    @SerializedName("error_summary")     val errorSummary: String? = null,
    @SerializedName("error_suggestion")  val errorSuggestion: String? = null,
    @SerializedName("partner_id")        val partnerId: Int? = null,
    @SerializedName("partner_name")      val partnerName: String? = null,
    @SerializedName("lines")             val lines: List<OfflineDiscardLineDTO> = emptyList(),
    @SerializedName("payload_json")      val payloadJson: String? = null,
    @SerializedName("cascaded_settlements") val cascadedSettlements: List<OfflineDiscardCascadedDTO> = emptyList()
)
