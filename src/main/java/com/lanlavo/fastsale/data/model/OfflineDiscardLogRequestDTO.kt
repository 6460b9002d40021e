package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * Тело запроса записи в журнал отброшенных оффлайн-операций.
 */
data class OfflineDiscardLogRequestDTO(
    @SerializedName("user_id")           val clientUserId: Int,
    @SerializedName("user_name")         val clientUserName: String? = null,
    @SerializedName("object_id")         val clientObjectId: Int = 0,
    @SerializedName("object_name")       val clientObjectName: String? = null,
    @SerializedName("device_id")         val clientDeviceId: String? = null,
    @SerializedName("device_name")       val clientDeviceName: String? = null,
    @SerializedName("kind")              val discardedKind: String,
    @SerializedName("kind_label")        val discardedKindLabel: String? = null,
    @SerializedName("document_label")    val discardedDocumentLabel: String? = null,
    @SerializedName("document_number")   val clientAcct: Int = 0,
    @SerializedName("operation_type")    val operationType: Int = 0,
    @SerializedName("outbox_id")         val outboxEntryId: Long = 0,
    @SerializedName("created_at_utc")    val offlineCreatedAtUtc: String? = null,
    @SerializedName("discarded_at_utc")  val discardedAtUtc: String? = null,
    @SerializedName("last_error")        val serverError: String? = null,
    @SerializedName("error_summary")     val serverErrorTitle: String? = null,
    @SerializedName("error_suggestion")  val serverErrorDetail: String? = null,
    @SerializedName("partner_id")        val partnerId: Int? = null,
    @SerializedName("partner_name")      val partnerName: String? = null,
    @SerializedName("lines")             val lines: List<OfflineDiscardLineDTO> = emptyList(),
    @SerializedName("payload_json")      val payloadJson: String? = null,
    @SerializedName("cascaded_settlements") val cascadedDiscardedEntries: List<OfflineDiscardCascadedDTO> = emptyList()
)
