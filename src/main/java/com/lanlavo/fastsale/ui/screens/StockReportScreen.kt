/*
 * Shows the stock report for the object saved in app settings. A search field sets a query, and a
 * launched effect loads the report for that object and query through OrdersViewModel. The result
 * becomes a total line above a lazy list of rows drawn by StockTableRow. When the saved work mode
 * supports lots, each row can show its lots under it. The open rows, the cached lot lists and the
 * fetches in progress live in remembered state that is handed to the item content helper.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.StockReportDTO
import com.lanlavo.fastsale.data.model.StockReportRowDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** The object's stock valued at its sale prices, searchable; with lots, a row opens its lots. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockReportScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the SharedPreferences object is remembered; the two getInt calls run on every
    // recomposition and are not observed, so changing these settings does not itself trigger a
    // recomposition or a reload.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // -1 when no object has been saved; it is passed to the load unchanged.
    val objectId = prefs.getInt("object_id", -1)
    // Work modes 0 and 1 keep stock without lots.
    val workMode = prefs.getInt("work_mode", 0)
    // Every other value turns lots on, including values that match no known mode.
    val lotsSupported = workMode != 0 && workMode != 1
    var searchText by remember { mutableStateOf("") }
    // The query the shown report was asked with; the search button or the keyboard applies the text.
    var query by remember { mutableStateOf("") }
    var report by remember { mutableStateOf<StockReportDTO?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // These hold the good ids of open rows, the lot lists cached per good id, and the good ids
    // whose lots are being fetched. They last as long as the screen and are not cleared when a new
    // query loads.
    val expandedGoodIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val lotsByGoodId = remember { mutableStateOf<Map<Int, List<StoreDTO>>>(emptyMap()) }
    val lotsLoading = remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Re-runs when the object or the applied query changes, and Compose cancels the previous run
    // first. Clearing report and error sends the screen back to the spinner. Searching again for
    // the same trimmed text, e.g. "milk " after "milk", leaves the key equal and does not reload.
    LaunchedEffect(objectId, query) {
        report = null
        error = null
        runCatching { viewModel.loadStockReport(context, objectId, query) }
            .onSuccess { report = it }
            .onFailure {
                // Cancellation from a newer query or from leaving the screen is rethrown, so it
                // ends the coroutine instead of showing as a load error. Other failures show their
                // message, or the fixed fallback text when there is none.
                if (it is CancellationException) throw it
                error = it.message ?: "Грешка при зареждане на наличността."
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsStockReportScreen.stockTitle,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = ComposableSingletonsStockReportScreen.backIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsStockReportScreen.searchFieldLabel,
                singleLine = true,
                trailingIcon = {
                    IconButton(
                        onClick = { query = searchText.trim() },
                        content = ComposableSingletonsStockReportScreen.searchIcon,
                    )
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { query = searchText.trim() }),
            )
            val r = report
            // The error is checked first, so a failed load shows its message instead of a spinner
            // that never ends. A null report with no error means the load is still running. An
            // empty result gets one of two texts, depending on whether a search is applied.
            when {
                error != null -> ReportEmptyText(error!!)
                r == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                r.rows.isEmpty() -> ReportEmptyText(if (query.isEmpty()) "Няма наличност в обекта." else "Няма стоки по търсенето.")
                else -> {
                    Text("Стоки: ${r.rows.size} · Стойност: ${formatReportMoney(r.totalValue)}", fontWeight = FontWeight.Bold)
                    // Widened for the item helpers below; the key lambda casts each element back
                    // to StockReportRowDTO.
                    val rows: List<Any?> = r.rows
                    // The state holders are passed as MutableState objects, not their current
                    // values, so the item content works on the same sets and map that this screen
                    // remembers.
                    val itemContent = StockReportItemContent(
                        rows, lotsSupported, scope, viewModel, context, expandedGoodIds, lotsByGoodId, lotsLoading,
                    )
                    // Items are keyed by goodId, and LazyColumn requires unique keys, so the
                    // report must not list one good twice.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            rows.size,
                            key = StockReportItemKey({ (it as StockReportRowDTO).goodId }, rows),
                            contentType = StockReportItemContentType(StockReportNoItemKey, rows),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * Rounds to three decimals, then strips trailing zeros and a bare dot. For example, 2.5 gives
 * "2.500" and then "2.5", 10.0 gives "10." and then "10", and 1.23456 gives "1.235". Locale.US
 * keeps the separator a dot, which the trimming relies on.
 */
private fun formatStockQty(q: Double): String = String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')

/** One item's stock: code and name, quantity, sale price and value; with lots, its lots under it when open. */
@Composable
internal fun StockTableRow(
    row: StockReportRowDTO,
    lotsSupported: Boolean,
    expanded: Boolean,
    lots: List<StoreDTO>?,
    lotsLoading: Boolean,
    onToggle: () -> Unit,
) {
    // The whole block, lot lines included, is clickable and calls onToggle even when lots are not
    // supported; what a toggle does is up to the caller.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(row.itemName ?: "—", fontWeight = FontWeight.SemiBold)
                // Code and barcode are joined with a dot and nulls are skipped; with both null the
                // text is empty but still takes a line.
                Text(
                    listOfNotNull(row.itemCode, row.itemBarcode).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${formatStockQty(row.quantity)} ${row.measure.orEmpty()}".trim(), fontWeight = FontWeight.SemiBold)
                Text(
                    "${String.format(Locale.US, "%.2f", row.salePrice)} · ${formatReportMoney(row.stockValue)}",
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                )
            }
            // Without lots the row has no icon and never shows a lot list, whatever expanded says.
            if (lotsSupported) {
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "Скрий партидите" else "Покажи партидите",
                )
            }
        }
        if (lotsSupported && expanded) {
            Column(modifier = Modifier.padding(start = 12.dp, top = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Loading takes priority over any cached list, and a null list reads the same as
                // an empty one. Each lot shows its trimmed name, or NA when that is blank or
                // missing. It adds the first ten characters of its end date if there is one, and
                // its quantity, with null shown as 0.
                when {
                    lotsLoading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    lots.isNullOrEmpty() -> Text("Няма партиди.", style = MaterialTheme.typography.bodySmall)
                    else -> lots.forEach { lot ->
                        Text(
                            listOfNotNull(
                                "Партида: ${lot.lot?.trim()?.ifEmpty { null } ?: "NA"}",
                                lot.endDate?.take(10)?.let { "годно до $it" },
                                formatStockQty(lot.quantity ?: 0.0),
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
