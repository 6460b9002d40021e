/*
 * Lists a period's transfer requests as cards and shows the lines of one request, with an action
 * that copies those lines into a new transfer request draft. Both screens read the same grouped
 * report in OrdersViewModel.ordersState: a map from document number to operations, with a loading
 * flag, an error and the chosen period. The list screen and its period chips fill that map through
 * loadTransferRequestReport. The detail screen looks up its number in it and loads every period
 * when the number is missing. transferRequestNoteLayout splits notes into a document note and
 * per-line notes, and both the detail list and the copy use it.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.applyTransferRequestSuggestionResetNewOrderState
import com.lanlavo.fastsale.util.OperationGpsTagHelper
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The transfer requests of the object for a period, one card per document. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransferRequestReportsScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    val state by viewModel.ordersState.collectAsState()
    val periods = OrdersUserRealTimeFilter.standardOnlineReportPeriods()
    // Falls back to today when the state holds no chosen period; both the first load and the chips
    // receive this value.
    val filter = state.transferRequestReportFilter ?: OrdersUserRealTimeFilter.TODAY

    // Keyed on Unit, so it loads once each time the screen enters composition, using the period
    // current at that moment; later period changes load through the chips instead.
    LaunchedEffect(Unit) { viewModel.loadTransferRequestReport(context, filter) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons_TransferRequestReportsScreenKt.lambda_title,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = ComposableSingletons_TransferRequestReportsScreenKt.lambda_backIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chosen chip loads straight away with its period; this screen keeps no period of
            // its own and only reads it back from state.
            ReportPeriodChips(periods, filter) { viewModel.loadTransferRequestReport(context, it) }
            // Cards follow the map's own iteration order; nothing is sorted here.
            val entries: List<Map.Entry<Int, List<OperationDTO>>> = state.transferRequestReportGrouped.entries.toList()
            when {
                // Loading is checked first, so during a reload the spinner replaces both the old
                // cards and any old error.
                state.transferRequestReportLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                state.transferRequestReportError != null -> ReportEmptyText(state.transferRequestReportError!!)
                entries.isEmpty() -> ReportEmptyText("Няма заявки за трансфер за избрания период.")
                else -> {
                    val itemContent = TransferSummaryItem(entries, navController)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(
                            entries.size,
                            key = TransferItemKey({ (it as Map.Entry<*, *>).key!! }, entries),
                            contentType = TransferItemContentType(TransferNoItemKey, entries),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * Same trimming as the stock quantities: 4.0 prints as 4 and 0.125 stays 0.125.
 */
internal fun formatTransferQty(q: Double): String = String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')

/** A transfer request: number, time, the object it goes to, and its lines and quantity. */
@Composable
internal fun TransferRequestSummaryCard(docNum: Int, operations: List<OperationDTO>, onClick: () -> Unit) {
    // The first line supplies the partner; an empty list leaves both the partner and the fallback
    // date null.
    val first = operations.firstOrNull()
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Заявка № $docNum", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Shows the greatest userRealTime across the lines by its natural ordering; only
                // when no line has one does the first line's date stand in.
                Text(
                    formatReportDateTime(operations.mapNotNull { it.userRealTime }.maxOrNull() ?: first?.date),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            (first?.partnerName ?: first?.partnerCompany)?.takeIf { it.isNotBlank() }?.let { Text("Към: $it") }
            // Quantities are added as absolute values, with qtty preferred to quantity and 0 when
            // both are null, so lines of -2 and 3.5 give 5.5.
            Text(
                "Редове: ${operations.size} · Количество: ${formatTransferQty(operations.sumOf { abs(it.qtty ?: it.quantity ?: 0.0) })}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The note all rows carry is the document's note; a row's own note is what differs from it. GPS
 * tags are left out of both.
 */
private fun transferRequestNoteLayout(operations: List<OperationDTO>): TransferRequestDetailNoteLayout {
    // One entry per operation, in the same order: GPS tags stripped, the rest trimmed, and a null
    // note turned into an empty string.
    val notes = operations.map { OperationGpsTagHelper.stripGpsFromNote(it.note)?.trim().orEmpty() }
    // For example, notes ["a", "a"] give the document note "a" and row notes ["", ""]. Notes ["a",
    // "b"] give no document note and keep both. All-empty notes, or no lines at all, give no
    // document note.
    val documentNote = notes.distinct().singleOrNull()?.takeIf { it.isNotEmpty() }
    // Row notes keep the operations' indexes, which repeatTransferRequest relies on when it reads
    // lineNotePerRow[i].
    return TransferRequestDetailNoteLayout(documentNote, notes.map { if (it == documentNote) "" else it })
}

/** The lines of one transfer request, with the option to repeat it as a new request. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransferRequestDetailScreen(
    navController: NavController,
    documentNumber: Int,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val state by viewModel.ordersState.collectAsState()
    // Null when the loaded report, whatever its period, does not contain this number.
    val operations = state.transferRequestReportGrouped[documentNumber]
    var showOptions by remember { mutableStateOf(false) }

    // Opened without the report loaded (or with another period), the request is looked up in all of them.
    LaunchedEffect(documentNumber) {
        // The check uses the values read at that composition and does not start a second load
        // while one is running.
        if (operations == null && !state.transferRequestReportLoading) {
            viewModel.loadTransferRequestReport(context, OrdersUserRealTimeFilter.ALL)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Заявка № $documentNumber", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = ComposableSingletons_TransferRequestReportsScreenKt.lambda_backIconAlt,
                    )
                },
                actions = {
                    TextButton(
                        onClick = { showOptions = true },
                        enabled = !operations.isNullOrEmpty(),
                        content = ComposableSingletons_TransferRequestReportsScreenKt.lambda_optionsButtonText,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            when {
                // Lines already found stay on screen during a reload. The spinner shows only while
                // the request is both missing and loading, and afterwards the error or the
                // not-found text takes its place.
                operations == null && state.transferRequestReportLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                operations == null -> ReportEmptyText(state.transferRequestReportError ?: "Заявката не е намерена.")
                else -> {
                    val noteLayout = transferRequestNoteLayout(operations)
                    val rowItem = IndexedRowItem(operations, noteLayout)
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                        item {
                            // Here the card is for display only; clicking it does nothing.
                            TransferRequestSummaryCard(documentNumber, operations) {}
                            noteLayout.documentNote?.let { Text("Бележка: $it", modifier = Modifier.padding(vertical = 8.dp)) }
                        }
                        items(
                            operations.size,
                            key = IndexedItemKey({ index, op -> "${(op as OperationDTO).id}-$index" }, operations),
                            contentType = IndexedItemContentType(operations),
                        ) { index -> rowItem(this, index) }
                    }
                }
            }
        }
    }

    // The dialog is drawn only while lines exist; if they vanish, showOptions stays true and the
    // dialog comes back with them.
    if (showOptions && operations != null) {
        AlertDialog(
            onDismissRequest = { showOptions = false },
            title = ComposableSingletons_TransferRequestReportsScreenKt.lambda_optionsText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showOptions = false
                        scope.launch {
                            // A positive count opens the new transfer request screen. -1 means the
                            // catalogue could not be loaded, and 0 means none of the goods is in
                            // it; each gets its own snackbar, run as a child coroutine of this
                            // launch.
                            val added = repeatTransferRequest(context, viewModel, operations)
                            if (added > 0) {
                                navController.navigate("new_operations/transfer_request")
                            } else if (added < 0) {
                                launch(block = TransferRequestDetailSnackbar(snackbarHostState, "Номенклатурата не може да бъде заредена."))
                            } else {
                                launch(block = TransferRequestDetailSnackbar(snackbarHostState, "Стоките от заявката липсват в номенклатурата."))
                            }
                        }
                    },
                    content = ComposableSingletons_TransferRequestReportsScreenKt.lambda_repeatRequestText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showOptions = false }, content = ComposableSingletons_TransferRequestReportsScreenKt.lambda_closeText)
            },
        )
    }
}

/**
 * Puts the request's lines into a new transfer request (in place of what it held), with their
 * quantities and notes; returns how many lines found their item in the catalogue, or -1 when the
 * catalogue could not be loaded. The draft is left as it is when no line finds its item.
 */
private suspend fun repeatTransferRequest(
    context: android.content.Context,
    viewModel: OrdersViewModel,
    operations: List<OperationDTO>,
): Int {
    // The catalogue comes from the first source that is not empty: the items already loaded for
    // the new order, then the offline cache, then the API. An API failure returns -1, with
    // cancellation rethrown. A successful call with no body gives an empty catalogue and therefore
    // a result of 0. When ids repeat, associateBy keeps the last item.
    val catalog = viewModel.newOrderState.value.items.ifEmpty { OfflineMasterDataCache.readItems(context) }
        .ifEmpty { runCatching { viewModel.getApi().getItems().body().orEmpty() }.getOrElse { if (it is CancellationException) throw it; return -1 } }
        .associateBy { it.id }
    val notes = transferRequestNoteLayout(operations)
    // Goods are looked up by goodId, then itemId, then 0. This check runs before the draft is
    // reset, so a request with no known goods leaves the current draft untouched.
    if (operations.none { op -> catalog[op.goodId ?: op.itemId ?: 0] != null }) return 0
    viewModel.applyTransferRequestSuggestionResetNewOrderState(true)
    // Counts the lines whose good is in the catalogue and for which addRow returns true; lines
    // with unknown goods are skipped. Quantities go in as absolute values, and an empty row note
    // goes in as null. For example, three lines with one unknown good and two accepted rows return
    // 2.
    return operations.withIndex().count { (i, op) ->
        val item = catalog[op.goodId ?: op.itemId ?: 0] ?: return@count false
        viewModel.addRow(item, abs(op.qtty ?: op.quantity ?: 0.0), note = notes.lineNotePerRow[i].ifEmpty { null })
    }
}

/** One line of the request: its number, item, quantity and its own note. */
@Composable
internal fun RowItem(n: Int, dto: OperationDTO, lineNote: String?) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The line number comes from the caller; the name falls back from goodName to itemName
            // to a dash.
            Text("$n. ${dto.goodName ?: dto.itemName ?: "—"}", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // The quantity is absolute, as on the card and in the copy; the trim drops the
            // trailing space when there is no measure.
            Text("${formatTransferQty(abs(dto.qtty ?: dto.quantity ?: 0.0))} ${dto.measure.orEmpty()}".trim())
        }
        // Blank lots and NA in any letter case are hidden, so the NA placeholder never shows as a
        // lot.
        dto.lot?.trim()?.takeIf { it.isNotEmpty() && !it.equals("NA", ignoreCase = true) }?.let {
            Text("Партида: $it", style = MaterialTheme.typography.bodySmall)
        }
        // Only the line's own note appears here, and blank ones are skipped; a note shared by all
        // lines is shown once, as the document note.
        lineNote?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        HorizontalDivider(modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
    }
}
