/*
 * Repairs numbering errors on the IO dispatcher, reports the outcome in a snackbar, then reloads
 * the sync-error list, keeping a busy flag raised throughout.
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

internal suspend fun repairNumberingAndReload(
    snackbar: SnackbarHostState,
    repairingNumbering: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    viewModel: OrdersViewModel,
    loading: MutableState<Boolean>,
    items: MutableState<List<OfflineSyncErrorItem>>,
) {
    repairingNumbering.value = true
    try {
        // The repair result destructures into a repaired document count and a network-success
        // flag.
        val (repaired, networkOk) = withContext(Dispatchers.IO) {
            repairNumberingErrors(context)
        }
        // For example, 3 repaired with network ok gives the queued-count message, 0 with network
        // ok asks for a manual send, and network failure always wins.
        val msg = when {
            repaired > 0 && networkOk -> "Броячите са синхронизирани. $repaired док. са в опашката за изпращане."
            networkOk -> "Броячите са синхронизирани. Натиснете „Изпращане на операции“."
            else -> "Неуспешна връзка с Мениджъра. Проверете мрежата и версията на Мениджъра."
        }
        snackbar.showSnackbar(msg)
        // Runs only after the snackbar is dismissed, because showSnackbar suspends until then.
        reloadOfflineSyncErrors(scope, viewModel, context, loading, items)
    } finally {
        // In finally so the flag drops on exceptions or cancellation too.
        repairingNumbering.value = false
    }
}
