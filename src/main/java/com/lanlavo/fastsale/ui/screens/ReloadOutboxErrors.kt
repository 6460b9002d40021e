/*
 * Fetches outbox error items from the OfflineRepository for context; being suspend, it runs only
 * inside a coroutine.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem

internal suspend fun reloadOutboxErrors(context: Context): List<OfflineSyncErrorItem> {
    val repo = OfflineRepository.get(context)
    return repo.loadOutboxErrorItems()
}
