package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem

internal suspend fun retryOutboxErrorInBackground(context: Context, item: OfflineSyncErrorItem) {
    // Retries the outbox error by its id through the repository without switching threads, so
    // callers wrap it in IO.
    OfflineRepository.get(context).retryOutboxError(item.id)
}
