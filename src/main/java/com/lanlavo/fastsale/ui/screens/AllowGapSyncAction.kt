/*
 * Sets a gap-sync permission through the offline repository, reports the result in a snackbar and
 * refreshes the sync error list, all as one suspend callback. The allowingGapSync flag is set for
 * the whole run and cleared in finally. It therefore resets even if the repository call or the
 * snackbar throws, or if the coroutine is cancelled.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AllowGapSyncAction(
    private val snackbar: SnackbarHostState,
    private val allowingGapSync: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val viewModel: OrdersViewModel,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<OfflineSyncErrorItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        allowingGapSync.value = true
        try {
            // The repository call runs on the IO dispatcher. Its result n picks the message: 3
            // gives the text that includes the number, while 0 or less gives the text without one.
            val n = withContext(Dispatchers.IO) {
                OfflineRepository.get(context).allowSyncWithNumberGaps()
            }
            snackbar.showSnackbar(
                if (n > 0) {
                    "Разрешена синхронизация с пропуски. $n док. в опашката — изпратете операциите."
                } else {
                    "Разрешена синхронизация с пропуски. Изпратете операциите."
                },
            )
            reloadOfflineSyncErrors(scope, viewModel, context, loading, items)
        } finally {
            allowingGapSync.value = false
        }
    }
}
