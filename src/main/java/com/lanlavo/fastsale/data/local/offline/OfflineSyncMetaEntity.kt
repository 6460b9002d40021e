/*
 * Persists offline sync state as a Room row in offline_sync_meta, holding timestamps, a generation
 * counter, an object id and two lists stored as JSON text.
 */
package com.lanlavo.fastsale.data.local.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field has a default, id 1 and JSON "[]", so a no-argument instance means zero timestamps
 * and empty lists.
 */
@Entity(tableName = "offline_sync_meta")
internal data class OfflineSyncMetaEntity(
    @PrimaryKey val id: Int = 1,
    val lastDownloadAtEpochMs: Long = 0L,
    val lastUploadAtEpochMs: Long = 0L,
    val dataGeneration: Long = 0L,
    val objectId: Int = 0,
    val deliveryRequestsJson: String = "[]",
    val customerOrdersJson: String = "[]",
)
