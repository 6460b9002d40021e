/*
 * Shows the offline documents whose sending failed and lets the user retry, discard or copy each
 * one, or run a bulk fix. On first composition a LaunchedEffect calls reload, which loads the
 * error items off the main thread into shared state and then refreshes the view model's badge
 * counts. The retry, discard, renumber and gap actions all receive the same loading and items
 * states, so each can reload the list when it finishes. Flags derived from the current items
 * decide which bulk buttons appear, and two remembered states open the confirmation dialogs. Each
 * row is a SyncErrorCard, which only renders one item and forwards its button taps to callbacks
 * built here.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineSyncErrorsScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel()
) {
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition,
    // including any reload or action still running.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val clipboard = LocalClipboard.current

    // Loading starts true so the first frame shows the loading text rather than the empty-list
    // message before the first reload has finished.
    val loading = remember { mutableStateOf(true) }
    // The renumbering and gapSyncing flags are owned here but flipped by the helpers they are
    // passed to; the buttons only read them.
    val renumbering = remember { mutableStateOf(false) }
    val gapSyncing = remember { mutableStateOf(false) }
    val showGapConfirm = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<OfflineSyncErrorItem>>(emptyList()) }
    // Item waiting for the user to confirm its removal.
    val discardTarget = remember { mutableStateOf<OfflineSyncErrorItem?>(null) }

    // Both flags are recomputed on every recomposition from the current list. With items A
    // (needsRenumbering false) and B (true), needsRenumbering is true and the counter button
    // shows. An empty list makes both flags false.
    val needsRenumbering = items.value.any { it.needsRenumbering }
    val canAllowGapSync = items.value.any { it.invoiceGapHint }

    // Every action below ends by reloading the list.
    fun reload() {
        reloadOfflineSyncErrors(scope, viewModel, ctx, loading, items)
    }

    // The Unit key makes this run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Offline • Проблеми при изпращане")
                        Text(
                            "Тези документи не са изпратени. Проверете и изпратете повторно.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        },
        bottomBar = {
            OutlinedButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) { Text("Затвори") }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The intro line is always the first row, even while loading or when the list is
            // empty.
            item {
                Text(
                    "Документите по-долу не са синхронизирани.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Both bulk buttons are hidden while a reload runs. They reappear only if the reloaded
            // list still contains an item that needs them.
            if (needsRenumbering && !loading.value) {
                item {
                    Button(
                        onClick = {
                            // The button stays disabled with its spinner until the message goes
                            // away (repairNumberingAndReload).
                            scope.launch {
                                repairNumberingAndReload(snackbar, renumbering, ctx, scope, viewModel, loading, items)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !renumbering.value
                    ) {
                        if (renumbering.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 8.dp),
                                strokeWidth = 2.dp
                            )
                        }
                        Text("Синхронизирай броячите")
                    }
                }
            }

            // This button only opens a confirmation dialog; the work starts from the dialog's
            // confirm button. It is also disabled while renumbering runs, so gap sync cannot start
            // during a counter sync.
            if (canAllowGapSync && !loading.value) {
                item {
                    OutlinedButton(
                        onClick = { showGapConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !gapSyncing.value && !renumbering.value
                    ) {
                        if (gapSyncing.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 8.dp),
                                strokeWidth = 2.dp
                            )
                        }
                        Text("Позволи Синхронизация")
                    }
                }
            }

            // The states are checked in order: loading wins, then the empty message, then the card
            // list.
            if (loading.value) {
                item { Text("Зареждане…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            } else if (items.value.isEmpty()) {
                item { Text("Няма проблемни документи ✅") }
            } else {
                // The list is read once here, so the items call and its keys use a single
                // consistent list.
                val snapshot = items.value
                // Ids serve as LazyColumn keys and must be unique, because duplicate keys make
                // LazyColumn throw. The keys also keep each card's remembered state with its item
                // when the list changes.
                items(snapshot, key = { it.id }) { target ->
                    // Each remembered callback is recreated only when its captured inputs change.
                    val retry = remember(scope, ctx, target, viewModel) {
                        retryOutboxAction(scope, snackbar, ctx, target, viewModel, loading, items)
                    }
                    // Tapping discard only records the item, which opens the confirmation dialog
                    // below. discardTarget is the same remembered state on every recomposition, so
                    // target alone keys this callback.
                    val onDiscard = remember(target) { discardOutboxErrorAction(target, discardTarget) }
                    val onCopy = remember(target, scope, clipboard) {
                        CopyErrorDetailsAction(scope, target, clipboard, snackbar)
                    }
                    SyncErrorCard(
                        item = target,
                        onRetry = retry,
                        onDiscard = onDiscard,
                        onCopy = onCopy
                    )
                }
            }

            // The trailing spacer leaves room below the last card, above the bottom bar.
            item { Spacer(Modifier.height(10.dp)) }
        }
    }

    // The local copy stays non-null for this composition even after confirm clears discardTarget,
    // so the launched action still receives the chosen item.
    val pendingDiscard = discardTarget.value
    if (pendingDiscard != null) {
        // Dismissing the dialog by tapping outside it, pressing back or choosing Cancel clears the
        // target and deletes nothing.
        AlertDialog(
            onDismissRequest = { discardTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    discardTarget.value = null
                    // The reload waits until the message has closed, so the discarded card
                    // stays listed until then.
                    scope.launch(block = DiscardSyncErrorAction(snackbar, ctx, scope, viewModel, loading, items, pendingDiscard))
                }) { Text("Изтрий") }
            },
            dismissButton = {
                TextButton(onClick = { discardTarget.value = null }) { Text("Отказ") }
            },
            title = { Text("Изтриване на документ") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "${pendingDiscard.kindLabel}: ${pendingDiscard.documentLabel}",
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(pendingDiscard.discardWarning)
                }
            }
        )
    }

    // The gap dialog follows the same pattern. Dismissing or cancelling only hides it, and
    // confirming hides it before the action starts.
    if (showGapConfirm.value) {
        AlertDialog(
            onDismissRequest = { showGapConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showGapConfirm.value = false
                    // As with renumbering, gapSyncing stays true while the snackbar is visible.
                    scope.launch(block = AllowGapSyncAction(snackbar, gapSyncing, ctx, scope, viewModel, loading, items))
                }) { Text("Позволи") }
            },
            dismissButton = {
                TextButton(onClick = { showGapConfirm.value = false }) { Text("Отказ") }
            },
            title = { Text("Позволи синхронизация") },
            text = { Text("Документите ще бъдат изпратени въпреки пропуските в номерацията.") }
        )
    }
}

/**
 * Reloads the error list. The finally clears the spinner even if the query throws. In that case
 * the exception leaves the coroutine, and the badge counts are not refreshed.
 */
internal fun reloadOfflineSyncErrors(
    scope: CoroutineScope,
    viewModel: OrdersViewModel,
    context: Context,
    loading: MutableState<Boolean>,
    items: MutableState<List<OfflineSyncErrorItem>>
) {
    // Each call starts its own coroutine, so the loading flag is set and cleared per call.
    scope.launch {
        // Setting loading first hides the bulk buttons and the cards until the new list is in
        // place.
        loading.value = true
        try {
            items.value = withContext(Dispatchers.IO) {
                // It runs on IO so the query never blocks the main thread.
                reloadOutboxErrors(context)
            }
        } finally {
            loading.value = false
        }
        // The badge counts are refreshed only after the list has been replaced and the loading
        // flag cleared, so they run after the query.
        viewModel.refreshOfflinePendingCounts(context)
        viewModel.refreshOfflineSyncErrorCount(context)
    }
}

/**
 * SyncErrorCard renders one error item as a card. It holds no data of its own beyond the expanded
 * toggle, and every action is delegated to the callbacks it receives.
 */
@Composable
private fun SyncErrorCard(
    item: OfflineSyncErrorItem,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    onCopy: () -> Unit
) {
    // This state is a plain remember, so the detail section collapses again whenever the card
    // leaves composition, for example when it scrolls out of the LazyColumn.
    val expanded = remember { mutableStateOf(false) }

    // The error container colour at 35% opacity tints the card without the full error background.
    val colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.35f)
    )

    Card(modifier = Modifier.fillMaxWidth(), colors = colors) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                text = item.kindLabel,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                text = item.documentLabel,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = item.createdAtLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = item.summary,
                style = MaterialTheme.typography.bodyLarge
            )

            Text(
                text = item.suggestion,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp)
            )

            // The toggle flips expanded, which switches the icon, the label and the visibility of
            // the technical detail together.
            TextButton(
                onClick = { expanded.value = !expanded.value },
                modifier = Modifier.padding(top = 4.dp)
            ) {
                Icon(
                    if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null
                )
                Text(if (expanded.value) "Скрий детайл" else "Технически детайл")
            }

            if (expanded.value) {
                Text(
                    text = item.technicalDetail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each action button has weight 1f, so the two share the row width equally.
                FilledTonalButton(onClick = onRetry, modifier = Modifier.weight(1f)) {
                    Text("Повторно изпращане")
                }
                OutlinedButton(onClick = onDiscard, modifier = Modifier.weight(1f)) {
                    Text("Отхвърли (изтрий)")
                }
            }

            // Aligning to End places the copy button at the card's right edge, below the action
            // row.
            TextButton(onClick = onCopy, modifier = Modifier.align(Alignment.End)) {
                Text("Копирай детайл")
            }
        }
    }
}
