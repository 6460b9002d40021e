package com.lanlavo.fastsale.data.local.offline

import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO

class OfflineRepository {
    private var lastDownloadUsedLegacyFallback: Boolean = false

    /**
     * Тегли sync-pack от сървъра и го прилага локално за избрания обект.
     *
     * Ако сървърът върне 404 — използва се legacy резервният вариант.
     */
    suspend fun downloadSyncPack(
        objectId: Int,
        userId: Int,
        onProgress: ((OfflineSyncProgress) -> Unit)? = null
    ): OfflineSyncPackDTO {
        // The flag is reset on every call. If the legacy fallback throws, it stays true.
        lastDownloadUsedLegacyFallback = false
        onProgress?.invoke(
            OfflineSyncProgress(0, 1, "Изтегляне на данни от Мениджъра…")
        )
        val response = api.getOfflineSyncPack(objectId, userId, 1)
        // 404 is checked before isSuccessful because a 404 is unsuccessful and would otherwise
        // throw instead of reaching the legacy path.
        val dto = if (response.code() == 404) {
            lastDownloadUsedLegacyFallback = true
            downloadSyncPackLegacyFallback(objectId, userId, onProgress)
        } else {
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code()}: ${response.errorBody()?.string().orEmpty()}")
            }
            response.body() ?: throw IllegalStateException("Празен sync-pack от сървъра.")
        }
        // This applies to both the server and legacy results, so a pack with ok false is never
        // applied locally.
        if (!dto.ok) throw IllegalStateException(dto.error ?: "Sync-pack неуспешен.")
        onProgress?.invoke(
            OfflineSyncProgress(1, 1, "Запис локално…")
        )
        applyDownloadedPack(objectId, userId, dto)
        return dto
    }

}
