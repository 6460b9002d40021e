/*
 * Writes the items of a NewOrderUiState snapshot into OfflineMasterDataCache.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache

internal suspend fun writeOfflineItems(ctx: Context, snap: NewOrderUiState) {
    OfflineMasterDataCache.writeItems(ctx, snap.items)
}
