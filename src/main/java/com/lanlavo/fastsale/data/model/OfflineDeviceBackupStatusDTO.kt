/*
 * Describes the backup status reply: whether a restore happened, its time, the backup time and the
 * restored entries.
 */
package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * An absent entries key yields an empty list.
 */
data class OfflineDeviceBackupStatusDTO(
    @SerializedName("restored") val restored: Boolean = false,
    @SerializedName("restored_at") val restoredAt: String? = null,
    @SerializedName("backup_at") val backupAt: String? = null,
    @SerializedName("entries") val entries: List<OfflineDeviceBackupRestoredEntryDTO> = emptyList()
)
