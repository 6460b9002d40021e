/*
 * Builds a click callback that launches, in the given scope, a retry of one outbox error followed
 * by a reload of the error list.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun retryOutboxAction(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    item: OfflineSyncErrorItem,
    viewModel: OrdersViewModel,
    loading: MutableState<Boolean>,
    items: MutableState<List<OfflineSyncErrorItem>>,
): () -> Unit = {
    scope.launch {
        // The callback returns at once, and this coroutine runs the retry, snackbar and reload in
        // order until scope is cancelled.
        retryOutboxErrorAndReload(snackbar, context, item, scope, viewModel, loading, items)
    }
}
