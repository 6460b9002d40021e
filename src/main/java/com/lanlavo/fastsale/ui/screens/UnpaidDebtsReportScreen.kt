/*
 * Shows the open documents of the object stored in app settings as a searchable, sortable table.
 * The view model loads the rows and keeps the search text, while the sort column and direction
 * live only in this composable. Each recomposition filters the loaded rows by the query, sorts
 * them, and feeds the same list to the summary line, the header and the lazy list. Header cells
 * and table rows both take their widths from one weight table, so the columns line up.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.UnpaidDebtReportRow
import java.util.Locale

/** Every open document of the object, searchable by client or number and sortable by column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnpaidDebtsReportScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Read once per composition and remembered, so recompositions do not touch preferences again;
    // -1 is used when no object id is stored.
    val objectId = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1) }
    val state by viewModel.unpaidDebtsState.collectAsState()
    // Sort choice is not in the view model, so it resets to client ascending whenever this screen
    // leaves the composition.
    var sortColumn by remember { mutableStateOf(UnpaidSortColumn.CLIENT) }
    var ascending by remember { mutableStateOf(true) }

    // Keyed on objectId, so the load runs on first composition and again only if the id changes.
    LaunchedEffect(objectId) { viewModel.loadUnpaidDebtsReport(context, objectId) }

    // Matching ignores case and surrounding spaces; for example, the query "12" keeps documents
    // 1203 and 512, and an empty query keeps every row.
    val query = state.searchQuery.trim().lowercase()
    val shown = state.rows
        .filter { query.isEmpty() || it.partnerName.lowercase().contains(query) || it.documentNumber.toString().contains(query) }
        .let { rows ->
            // CLIENT keeps the load's order (client, then date, then number) when ascending.
            val sorted = when (sortColumn) {
                // sortedBy is stable, so rows with equal values keep the load's order between
                // them.
                UnpaidSortColumn.DOC -> rows.sortedBy { it.documentNumber }
                UnpaidSortColumn.CLIENT -> rows
                UnpaidSortColumn.BALANCE -> rows.sortedBy { it.openAmount }
                UnpaidSortColumn.DAYS -> rows.sortedBy { it.daysUntilDue }
            }
            // Descending reverses the whole sorted list, ties included, so CLIENT descending puts
            // the last client first, with its latest dates first.
            if (ascending) sorted else sorted.reversed()
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = unpaidDebtsTitle,
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = unpaidDebtsBackIcon) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = { viewModel.setUnpaidDebtsSearchQuery(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Клиент или номер на документ") },
                singleLine = true,
            )
            // Branch order matters: loading hides any error, and an error hides the rows.
            when {
                state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                state.error != null -> ReportEmptyText(state.error!!)
                // Also shown when the search filters out every loaded row, not only when nothing
                // was loaded.
                shown.isEmpty() -> ReportEmptyText("Няма неплатени задължения.")
                else -> {
                    // Count and total cover only the filtered rows; for example, open amounts
                    // 10.00 and 5.50 give "Документи: 2 · Общо:" followed by the formatted 15.5.
                    Text(
                        "Документи: ${shown.size} · Общо: ${formatReportMoney(shown.sumOf { it.openAmount })}",
                        fontWeight = FontWeight.Bold,
                    )
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        listOf(
                            UnpaidSortColumn.DOC to "Документ",
                            UnpaidSortColumn.CLIENT to "Клиент",
                            UnpaidSortColumn.BALANCE to "Остатък",
                            UnpaidSortColumn.DAYS to "Дни",
                        ).forEach { (column, label) ->
                            // A second tap on the sorted column turns the order around.
                            val arrow = if (column == sortColumn) (if (ascending) " ▲" else " ▼") else ""
                            // Each header cell uses the same weight as its column in the rows
                            // below.
                            Text(
                                label + arrow,
                                modifier = unpaidColumn(column).clickable {
                                    // For example, while sorted by client ascending, one tap on
                                    // "Остатък" sorts by balance ascending and a second tap makes
                                    // it descending.
                                    if (column == sortColumn) ascending = !ascending else {
                                        sortColumn = column
                                        ascending = true
                                    }
                                },
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    HorizontalDivider()
                    val itemContent = UnpaidDebtRowItem(shown)
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keys join the operation type and the document number, so two shown rows
                        // that share both would collide, and LazyColumn requires unique keys.
                        items(
                            shown.size,
                            key = UnpaidItemKey({ (it as UnpaidDebtReportRow).let { r -> "${r.operationType}-${r.documentNumber}" } }, shown),
                            contentType = UnpaidItemContentType(UnpaidNoItemKey, shown),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}

/** The share of the row each column takes, the same in the header and in the rows. */
private fun RowScope.unpaidColumn(column: UnpaidSortColumn): Modifier = Modifier.weight(
    when (column) {
        // The weights add up to 4, so the document column takes 22.5% of the width, the client
        // 40%, the balance 25% and the days 12.5%.
        UnpaidSortColumn.DOC -> 0.9f
        UnpaidSortColumn.CLIENT -> 1.6f
        UnpaidSortColumn.BALANCE -> 1f
        UnpaidSortColumn.DAYS -> 0.5f
    },
)

/** One open document: number and date, client, open amount and days to the due date (negative when overdue). */
@Composable
internal fun UnpaidDebtsTableRow(row: UnpaidDebtReportRow) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = unpaidColumn(UnpaidSortColumn.DOC)) {
            Text("№ ${row.documentNumber}", fontWeight = FontWeight.SemiBold)
            // Documents without a date show a dash.
            Text(row.documentDate ?: "—", style = MaterialTheme.typography.bodySmall)
        }
        Text(row.partnerName, modifier = unpaidColumn(UnpaidSortColumn.CLIENT))
        // Locale.US keeps a decimal point whatever the device locale; for example, 12.5 is shown
        // as "12.50".
        Text(
            String.format(Locale.US, "%.2f", row.openAmount),
            modifier = unpaidColumn(UnpaidSortColumn.BALANCE),
            textAlign = TextAlign.End,
            fontWeight = FontWeight.SemiBold,
        )
        // A negative day count is drawn in the error color.
        Text(
            row.daysUntilDue.toString(),
            modifier = unpaidColumn(UnpaidSortColumn.DAYS),
            textAlign = TextAlign.End,
            color = if (row.daysUntilDue < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
    }
}
