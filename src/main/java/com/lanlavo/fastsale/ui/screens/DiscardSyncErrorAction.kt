/*
 * Removes one outbox error by its id on the IO dispatcher, shows a confirmation, and then reloads
 * the error list so the entry disappears from the screen.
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

internal class DiscardSyncErrorAction(
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val scope: CoroutineScope,
    private val viewModel: OrdersViewModel,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<OfflineSyncErrorItem>>,
    private val target: OfflineSyncErrorItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Nothing catches here, so if the discard fails, the snackbar and the reload are both
        // skipped and the exception reaches the caller.
        withContext(Dispatchers.IO) {
            OfflineRepository.get(context).discardOutboxError(target.id)
        }
        snackbar.showSnackbar("Записът е премахнат.")
        // The reload waits for showSnackbar, which suspends until the message is dismissed or
        // times out.
        reloadOfflineSyncErrors(scope, viewModel, context, loading, items)
    }
}
