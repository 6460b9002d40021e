/*
 * Carries the sync-meta row's scalar columns: the Room entity below minus its two JSON fields.
 */
package com.lanlavo.fastsale.data.local.offline

internal data class OfflineSyncMetaCoreEntity(
    val id: Int,
    val lastDownloadAtEpochMs: Long,
    val lastUploadAtEpochMs: Long,
    val dataGeneration: Long,
    val objectId: Int,
)
