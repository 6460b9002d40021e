/*
 * Builds the home screen: a grid of navigation tiles in rows of two, then the list of today's
 * sales read from `OrdersViewModel`. On first composition it loads today's sales, refreshes the
 * offline sync error count and counts documents still waiting offline for the top-bar badge. The
 * sales list appears only when the view model's shared state holds the sales-for-today slot;
 * otherwise a spinner is shown. One `SwitchUserDialogState` links the top-bar button to
 * `SwitchUserDialog`. An alert about sync errors stays up until it is dismissed or confirmed.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel.ReportsLoadKind
import com.lanlavo.fastsale.util.OfflineConnectionMode

/** The tiles of the home screen, each opening its route; the sync and settings routes are in the top bar. */
private val homeMenuTiles = listOf(
    HomeMenuTile("Нова продажба", "new_operations", Icons.Filled.PointOfSale),
    HomeMenuTile("Доставка", "new_operations/delivery", Icons.Filled.LocalShipping),
    HomeMenuTile("Трансфер", "new_operations/transfer", Icons.Filled.SyncAlt),
    HomeMenuTile("Ревизия", "new_operations/revision", Icons.Filled.Inventory),
    HomeMenuTile("Заявка за трансфер", "new_operations/transfer_request", Icons.Filled.SwapHoriz),
    HomeMenuTile("Сторно / КИ", "new_operations/storno_credit", Icons.Filled.Undo),
    HomeMenuTile("Разплащания", "settlements", Icons.Filled.Payments),
    HomeMenuTile("Фактуриране", "invoicing", Icons.Filled.Receipt),
    HomeMenuTile("Справки", "reports_menu", Icons.Filled.Assessment),
    HomeMenuTile("Фискално устройство", "fiscal_device", Icons.Filled.Print),
)

/**
 * The start screen past the licence gate: the way to every other screen (tiles, the top bar's
 * switch user, sync with its count of documents still waiting offline, and settings) and today's
 * sales, each opening its detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersListScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    // The scope and the snackbar host are handed to the switch-user dialog and the per-document
    // item content, so their actions and messages are tied to this screen.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Fetched once and kept across recompositions; the same prefs object goes to both the dialog
    // opener and the dialog.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // The same instance is passed to `openSwitchUserDialog` and `SwitchUserDialog`, which is how
    // the top-bar button reaches the dialog below.
    val switchUser = remember { SwitchUserDialogState() }
    val state by viewModel.ordersState.collectAsState()
    val syncErrors by viewModel.offlineSyncErrorCount.collectAsState()
    // Starts at 0, so the badge stays hidden until the effect below has counted the waiting
    // documents.
    var pendingOffline by remember { mutableIntStateOf(0) }
    // Saveable, so a dismissed warning stays dismissed across configuration changes even if the
    // error count later changes.
    var syncWarningDismissed by rememberSaveable { mutableStateOf(false) }

    // Keyed on `Unit`, so this runs once each time the screen enters composition. The three steps
    // run in order inside the effect's coroutine.
    LaunchedEffect(Unit) {
        viewModel.loadOrders(context, OrdersUserRealTimeFilter.TODAY, ReportsLoadKind.SALES)
        viewModel.refreshOfflineSyncErrorCount(context)
        pendingOffline = countPendingOffline(context)
    }

    // The view model's report state is shared with other report kinds and filters. Documents are
    // used only when they came from the sales/today load. If the state still holds, say, another
    // report kind's result, `docs` is empty and the spinner shows until this screen's own load
    // lands.
    val ownSlot = state.reportMetaKind == ReportsLoadKind.SALES.metaKind && state.userRealTimeFilter == OrdersUserRealTimeFilter.TODAY
    val docs = if (ownSlot) state.reportDocuments else emptyList()

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsOrdersListScreen.fastSaleTitle,
                actions = {
                    IconButton(
                        onClick = { openSwitchUserDialog(switchUser, scope, prefs, allowSwitch = !OfflineConnectionMode.isExplicitOffline(context)) },
                        content = ComposableSingletonsOrdersListScreen.shiftIcon,
                    )
                    IconButton(onClick = { navController.navigate("offline_sync") }, content = ComposableSingletonsOrdersListScreen.syncIcon)
                    if (pendingOffline > 0) CountBadge(pendingOffline)
                    IconButton(onClick = { navController.navigate("settings") }, content = ComposableSingletonsOrdersListScreen.settingsIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Ten tiles chunk into five rows of two. With an odd count, the last row has a single
            // tile.
            items(homeMenuTiles.chunked(2)) { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    pair.forEach { tile -> HomeMenuTileCard(tile, navController, Modifier.weight(1f)) }
                    // Fills the empty half of a single-tile row so the lone tile keeps the same
                    // half width as the tiles above it.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            item {
                Text("Продажби днес", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            when {
                // Order matters here. While the slot belongs to another load, the spinner shows
                // even if nothing is loading. A reload that already has documents keeps showing
                // them instead of a spinner.
                !ownSlot || (state.isLoading && docs.isEmpty()) -> item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                // Reached only when the slot is this screen's and it is not loading with an empty
                // list. A load error's message is shown in place of the "no documents" text.
                docs.isEmpty() -> item {
                    Text(state.errorMessage ?: "Няма документи за днес.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> {
                    // Built once per composition of this branch; the returned content is then
                    // called for each index with the lazy item scope as receiver.
                    val itemContent = SaleDocumentItemContent(docs, false, ReportsLoadKind.SALES, navController, scope, viewModel, snackbarHostState)
                    items(docs.size) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // Composed outside the `Scaffold` so it can overlay the whole screen.
    SwitchUserDialog(switchUser, prefs, viewModel, context, scope)

    // Shown only while the refreshed count is positive and the user has not dismissed it on this
    // screen.
    if (syncErrors > 0 && !syncWarningDismissed) {
        // Dismissing and confirming both set the flag. Confirming also opens the screen listing
        // the documents that failed to sync.
        AlertDialog(
            onDismissRequest = { syncWarningDismissed = true },
            title = ComposableSingletonsOrdersListScreen.developmentBanner,
            text = { Text("Има $syncErrors документа с грешка при синхронизация. Прегледайте ги.") },
            confirmButton = {
                TextButton(onClick = {
                    syncWarningDismissed = true
                    navController.navigate("offline_sync_errors")
                }, content = ComposableSingletonsOrdersListScreen.okButtonText)
            },
        )
    }
}

/** One home tile; a tile without a route is shown but does nothing. */
@Composable
private fun HomeMenuTileCard(tile: HomeMenuTile, navController: NavController, modifier: Modifier) {
    // The weighted modifier from the row comes first, so the tile's width share and its click area
    // are the same.
    Card(modifier = modifier.clickable { tile.route?.let { navController.navigate(it) } }) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No content description: the label text below the icon already names the tile.
            Icon(tile.icon, contentDescription = null, modifier = Modifier.size(32.dp))
            Text(tile.label, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
        }
    }
}
