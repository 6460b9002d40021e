package com.lanlavo.fastsale.data.local.offline

import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO

/**
 * Holds sync result types; an UploadResult built without them gets default session stats and
 * networkInterrupted false.
 */
class OfflineRepository {

    // ── Результат sync-пакета ──────────────────────────────
    data class SyncRunResult(
        val upload: UploadResult,
        val pack: OfflineSyncPackDTO
    )

    // ── Результат загрузки ops на backend ──────────────────
    data class UploadResult(
        val uploaded: Int,
        val errors: List<String>,
        val sessionStats: OfflineUploadSessionStats = OfflineUploadSessionStats(),
        val networkInterrupted: Boolean = false
    )
}
