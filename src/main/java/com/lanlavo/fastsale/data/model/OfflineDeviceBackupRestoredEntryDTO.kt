/*
 * Describes one entry reported as restored from a device backup, with snake_case JSON keys.
 */
package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only clientOpId is nullable; the other fields fall back to zero or an empty string when their
 * keys are absent.
 */
data class OfflineDeviceBackupRestoredEntryDTO(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("kind") val kind: String = "",
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("client_acct") val clientAcct: Int = 0,
    @SerializedName("created_at_epoch_ms") val createdAtEpochMs: Long = 0,
    @SerializedName("client_op_id") val clientOpId: String? = null
)
