/*
 * Builds the reports area: a two-column menu whose tiles navigate to report routes, and five
 * screens that differ only in the ReportsLoadKind and title they pass to DocumentReportsScreen.
 * DocumentReportsScreen chooses its period list by offline mode and restores the last period used
 * for its kind. It calls OrdersViewModel.loadOrders whenever the period changes or refresh is
 * tapped. It reads the ordersState shared by all kinds only when the state's kind and period match
 * its own. Each row comes from SaleDocumentItemContent, and the internal chips, empty text, card
 * and formatters are also visible to other screens in the module.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.isInvoiced
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel.ReportsLoadKind
import com.lanlavo.fastsale.util.OfflineConnectionMode
import java.util.Locale

/** The tiles of the reports menu, each opening its report route. */
private val reportsMenuTiles = listOf(
    HomeMenuTile("Продажби", "reports", Icons.Filled.PointOfSale),
    HomeMenuTile("Търсене на стока в продажба", "reports/sale-item-search", Icons.Filled.Search),
    HomeMenuTile("Доставки", "reports/deliveries", Icons.Filled.LocalShipping),
    HomeMenuTile("Сторно", "reports/storno", Icons.Filled.Undo),
    HomeMenuTile("Рекламации", "reports/reclamation", Icons.Filled.ReportProblem),
    HomeMenuTile("Кредитни известия", "reports/credit", Icons.Filled.ReceiptLong),
    HomeMenuTile("Разплащания", "reports/settlements", Icons.Filled.Payments),
    HomeMenuTile("Рекапитулация", "reports/recapitulation", Icons.Filled.Assessment),
    HomeMenuTile("Неплатени задължения", "reports/unpaid-debts", Icons.Filled.MoneyOff),
    HomeMenuTile("Наличност", "reports/stock", Icons.Filled.Inventory2),
    HomeMenuTile("Срок на годност", "reports/expiring-lots", Icons.Filled.EventBusy),
    HomeMenuTile("Заявки за трансфер", "reports/transfer-requests", Icons.Filled.SwapHoriz),
)

/**
 * The menu lays reportsMenuTiles out two per row, in list order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsMenuScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSalesReportsScreen.reportsMenuTitle,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = ComposableSingletonsSalesReportsScreen.reportsMenuBackIcon,
                    )
                },
            )
        },
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(reportsMenuTiles) { tile ->
                // A tile without a route is shown but does nothing.
                Card(modifier = Modifier.fillMaxWidth().clickable { tile.route?.let { navController.navigate(it) } }) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The icon has no content description because the label under it names the
                        // tile.
                        Icon(tile.icon, contentDescription = null, modifier = Modifier.size(32.dp))
                        Text(tile.label, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * This and the four wrappers below pass only a kind and a title. SALES and DELIVERIES are the only
 * kinds for which reprintOnly is false.
 */
@Composable
fun SalesReportsScreen(navController: NavController, viewModel: OrdersViewModel = viewModel()) =
    DocumentReportsScreen(navController, viewModel, ReportsLoadKind.SALES, "Продажби")

@Composable
fun DeliveriesReportsScreen(navController: NavController, viewModel: OrdersViewModel = viewModel()) =
    DocumentReportsScreen(navController, viewModel, ReportsLoadKind.DELIVERIES, "Доставки")

@Composable
fun StornoReportsScreen(navController: NavController, viewModel: OrdersViewModel = viewModel()) =
    DocumentReportsScreen(navController, viewModel, ReportsLoadKind.STORNO, "Сторно")

@Composable
fun ReclamationReportsScreen(navController: NavController, viewModel: OrdersViewModel = viewModel()) =
    DocumentReportsScreen(navController, viewModel, ReportsLoadKind.RECLAMATION, "Рекламации")

@Composable
fun CreditNoteReportsScreen(navController: NavController, viewModel: OrdersViewModel = viewModel()) =
    DocumentReportsScreen(navController, viewModel, ReportsLoadKind.CREDIT_NOTE, "Кредитни известия")

/**
 * The documents of one report kind for a period: from the manager, with the documents still in the
 * offline outbox, or only the local ones in explicit offline mode (as OrdersViewModel.loadOrders
 * gives them). Sales and deliveries hand an open document over to the settlements screen; the
 * other kinds are listed for viewing and reprint only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DocumentReportsScreen(
    navController: NavController,
    viewModel: OrdersViewModel,
    reportKind: ReportsLoadKind,
    reportName: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // This is remembered, so switching the connection mode while the screen is open does not
    // change the period list until the screen is composed again.
    val explicitOffline = remember { OfflineConnectionMode.isExplicitOffline(context) }
    val periods = if (explicitOffline) {
        OrdersUserRealTimeFilter.optionsForOfflineMode(true)
    } else {
        OrdersUserRealTimeFilter.standardOnlineReportPeriods()
    }
    // The initial period is the last one stored for this kind, or TODAY if there is none. If that
    // value is not among the current periods, for example a period stored while online that is
    // missing from the offline list, the first period is used instead.
    var filter by remember {
        mutableStateOf((viewModel.lastReportsFilterByKind[reportKind] ?: OrdersUserRealTimeFilter.TODAY).takeIf { it in periods } ?: periods.first())
    }
    // Every emission of ordersState recomposes the screen, including emissions that belong to
    // other report kinds.
    val state by viewModel.ordersState.collectAsState()
    // This is cleared before every load, so an error from a new load shows its dialog even after
    // an earlier one was closed.
    var errorDismissed by remember { mutableStateOf(false) }
    // Kinds other than sales and deliveries get no settlement button on their cards.
    val reprintOnly = reportKind != ReportsLoadKind.SALES && reportKind != ReportsLoadKind.DELIVERIES

    // The effect runs on first composition and again each time a chip changes the filter.
    LaunchedEffect(filter) {
        errorDismissed = false
        viewModel.loadOrders(context, filter, reportKind)
    }

    // The orders state is shared by every report kind: documents count only once this kind and
    // period were loaded into it.
    val ownSlot = state.reportMetaKind == reportKind.metaKind && state.userRealTimeFilter == filter
    // While the shared state holds another kind or period, the list is empty. This keeps a
    // previous report's documents from showing under this title.
    val docs: List<SaleDocumentMetaDTO> = if (ownSlot) state.reportDocuments else emptyList()

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSalesReportsScreen.documentReportsTitle,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = ComposableSingletonsSalesReportsScreen.documentReportsBackIcon,
                    )
                },
                actions = {
                    IconButton(onClick = { errorDismissed = false; viewModel.loadOrders(context, filter, reportKind, forceRefresh = true) }) {
                        // The button holding this icon reloads with forceRefresh and clears
                        // errorDismissed, so a repeated error shows its dialog again.
                        Icon(Icons.Filled.Refresh, contentDescription = "Обнови")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(reportName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Picking a chip only changes filter, and the LaunchedEffect keyed on filter then
            // performs the load.
            ReportPeriodChips(periods, filter) { filter = it }
            when {
                // The spinner covers two cases: the state not yet being this report's, or a load
                // in progress with nothing to show. During a refresh with documents already
                // loaded, the list stays visible.
                !ownSlot || (state.isLoading && docs.isEmpty()) -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The empty text appears only when there is no error. With an error and no
                // documents, the else branch draws an empty list and the error dialog carries the
                // message.
                docs.isEmpty() && state.errorMessage == null -> ReportEmptyText("Няма документи за избрания период.")
                else -> {
                    // This is built once per composition of this branch and called for each index
                    // with the lazy item scope.
                    val itemContent = SaleDocumentItemContent(docs, reprintOnly, reportKind, navController, scope, viewModel, snackbarHostState)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(docs.size) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }

    val error = state.errorMessage
    // The dialog needs the state to belong to this kind and period, so another report's error is
    // never shown here. Closing it or tapping outside sets errorDismissed until the next load.
    if (ownSlot && error != null && !errorDismissed) {
        AlertDialog(
            onDismissRequest = { errorDismissed = true },
            confirmButton = {
                TextButton(onClick = { errorDismissed = true }, content = ComposableSingletonsSalesReportsScreen.closeLabel)
            },
            title = { Text(reportName) },
            text = { Text(error) },
        )
    }
}

/** The period choices of a report as a row of chips. */
@Composable
internal fun ReportPeriodChips(
    periods: List<OrdersUserRealTimeFilter>,
    selected: OrdersUserRealTimeFilter?,
    onSelect: (OrdersUserRealTimeFilter) -> Unit,
) {
    // The row scrolls sideways, so a long list of periods neither wraps nor gets cut off.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is highlighted when its period equals selected. A null selected highlights none.
        periods.forEach { p ->
            FilterChip(selected = p == selected, onClick = { onSelect(p) }, label = { Text(p.label) })
        }
    }
}

/** The centred message a report shows when it has no rows. */
@Composable
internal fun ReportEmptyText(text: String) {
    // Inside a column, fillMaxSize takes the space left under the items above it, so the text
    // centres in that remaining area.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Money as the reports show it: two decimals with a dot, then "лв.". */
internal fun formatReportMoney(value: Double): String = String.format(Locale.US, "%.2f лв.", value)

/** "yyyy-MM-dd HH:mm" of a manager timestamp ("yyyy-MM-dd HH:mm:ss" or ISO), or the text as it is. */
internal fun formatReportDateTime(raw: String?): String {
    // Null or blank input becomes "". Every 'T' is replaced by a space, so an ISO value reads like
    // the space-separated form.
    val s = raw?.trim().orEmpty().replace('T', ' ')
    // Text of 16 or more characters is cut to 16, which drops the seconds and anything after them.
    // Shorter non-empty text is returned as it is, and "" becomes "—".
    return if (s.length >= 16) s.take(16) else s.ifEmpty { "—" }
}

/** One document of a report: number, partner, time, total and what is still open on it. */
@Composable
internal fun SaleSummaryCard(
    title: Int,
    doc: SaleDocumentMetaDTO,
    reprintOnly: Boolean,
    isCreditNote: Boolean,
    kindLabel: String?,
    onNavigateToDetail: () -> Unit,
    onSettlementHandoff: () -> Unit,
) {
    // Tapping anywhere on the card opens the detail. The settlement button below has its own
    // handler.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onNavigateToDetail)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // listOfNotNull drops a null kindLabel. Title 12 with no label gives "№ 12", and
                // with a label gives that label, a space, then "№ 12".
                Text(
                    text = listOfNotNull(kindLabel, "№ $title").joinToString(" "),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(formatReportMoney(doc.documentTotal), fontWeight = FontWeight.SemiBold)
            }
            // A null or blank partner name adds no line at all.
            doc.partnerName?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // userRealTime is preferred, and documentDate is used only when userRealTime is null.
            Text(
                formatReportDateTime(doc.userRealTime ?: doc.documentDate),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The credit-note line takes precedence over the invoice line, so a credit note never
            // shows "Ф-ра:". The related invoice part is added only when its number is non-null,
            // and a null invoiceNumber leaves "КИ № " with nothing after it.
            if (isCreditNote) {
                Text(
                    "КИ № ${doc.invoiceNumber.orEmpty()}" +
                        (doc.relatedInvoiceNumber?.let { " към ф-ра № $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            } else if (isInvoiced(doc)) {
                // For documents that are not credit notes, the invoice number is shown only when
                // isInvoiced(doc) is true, with a null number printed as empty.
                Text(
                    "Ф-ра: ${doc.invoiceNumber.orEmpty()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The fiscal receipt marker is a plain text line with no amount.
            if (doc.hasFiscalBon) {
                Text("Фискален бон", style = MaterialTheme.typography.bodySmall)
            }
            // What remains of one cent or less counts as paid, as in SettlementHandoffAction.
            if (doc.openAmount > 0.01) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Неплатено: ${formatReportMoney(doc.openAmount)}",
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Reprint-only kinds still show the unpaid amount, but without the button that
                    // hands the document over to settlement.
                    if (!reprintOnly) {
                        OutlinedButton(onClick = onSettlementHandoff, content = ComposableSingletonsSalesReportsScreen.settlementLabel)
                    }
                }
            }
        }
    }
}
