/*
 * Re-queues one failed outbox entry off the main thread, tells the user it will be sent with the
 * next sync, then reloads the error list.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryOutboxErrorAndReload(
    snackbar: SnackbarHostState,
    context: Context,
    item: OfflineSyncErrorItem,
    scope: CoroutineScope,
    viewModel: OrdersViewModel,
    loading: MutableState<Boolean>,
    items: MutableState<List<OfflineSyncErrorItem>>,
) {
    // Retry completes before the snackbar, so the message never appears ahead of the repository
    // change.
    withContext(Dispatchers.IO) {
        retryOutboxErrorInBackground(context, item)
    }
    snackbar.showSnackbar("Ще бъде изпратен при следваща синхронизация.")
    reloadOfflineSyncErrors(scope, viewModel, context, loading, items)
}
