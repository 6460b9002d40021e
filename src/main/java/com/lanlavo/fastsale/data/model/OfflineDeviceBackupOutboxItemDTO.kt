package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * One offline_outbox row as it goes into the device backup.
 */
data class OfflineDeviceBackupOutboxItemDTO(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("kind") val kind: String = "",
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("client_acct") val clientAcct: Int = 0,
    @SerializedName("payload_json") val payloadJson: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("created_at_epoch_ms") val createdAtEpochMs: Long = 0,
    @SerializedName("last_error") val lastError: String? = null,
    @SerializedName("server_acct") val serverAcct: Int? = null
)
