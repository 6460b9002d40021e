/*
 * Carries sync bookkeeping for a backup: last download and upload times in epoch milliseconds and
 * a data generation value.
 */
package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * The property id is read from and written to the JSON key object_id, not id.
 */
data class OfflineDeviceBackupSyncMetaDTO(
    @SerializedName("object_id") val id: Int = 0,
    @SerializedName("last_download_at_epoch_ms") val lastDownloadAtEpochMs: Long = 0,
    @SerializedName("last_upload_at_epoch_ms") val lastUploadAtEpochMs: Long = 0,
    @SerializedName("data_generation") val dataGeneration: Long = 0
)
