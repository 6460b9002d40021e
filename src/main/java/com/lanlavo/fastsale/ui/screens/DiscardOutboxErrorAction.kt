/*
 * Returns a callback that only records the given sync-error item as the pending discard target.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem

internal fun discardOutboxErrorAction(
    item: OfflineSyncErrorItem,
    discardTarget: MutableState<OfflineSyncErrorItem?>,
): () -> Unit = {
    discardTarget.value = item
}
