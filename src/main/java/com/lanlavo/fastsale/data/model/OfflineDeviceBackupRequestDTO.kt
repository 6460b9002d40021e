/*
 * Describes the JSON body sent to back up an offline device, carrying device, object, user and app
 * identifiers, a save time, outbox items, account counters and optional sync metadata.
 */
package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin adds a no-argument constructor and keys absent from the
 * JSON keep these values; clientSavedAt travels under the key backup_at.
 */
data class OfflineDeviceBackupRequestDTO(
    @SerializedName("schema_version")
    val schemaVersion: Int = 1,
    @SerializedName("device_id")
    val deviceId: String = "",
    @SerializedName("object_id")
    val objectId: Int = 0,
    @SerializedName("user_id")
    val userId: Int = 0,
    @SerializedName("app_version")
    val appVersion: String = "",
    @SerializedName("backup_at")
    val clientSavedAt: String = "",
    @SerializedName("outbox")
    val outboxItems: List<OfflineDeviceBackupOutboxItemDTO> = emptyList(),
    @SerializedName("acct_counters")
    val acctCounters: List<OfflineAcctCounterDTO> = emptyList(),
    @SerializedName("sync_meta")
    val syncMeta: OfflineDeviceBackupSyncMetaDTO? = null
)
