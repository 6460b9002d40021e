/*
 * Returns the pending count reported by the OfflineRepository obtained for the given context.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineRepository

internal suspend fun countPendingOffline(context: Context): Int {
    val repository = OfflineRepository.get(context)
    return repository.pendingCount()
}
