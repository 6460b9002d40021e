/*
 * Shows the settlement payments for a chosen period, narrowed by direction and payment method,
 * with a signed total above one card per payment. The period and the two filters live in
 * remembered state, and a LaunchedEffect keyed on all three reloads through
 * OrdersViewModel.loadSettlementPaymentsReport whenever one changes. The rows state also marks the
 * load phase: null while loading, an empty list with a message after a failure, and the fetched
 * list otherwise. The direction filter is kept as its enum name, which both the effect and
 * SettlementPaymentCard read; the card uses it to decide whether an amount carries a sign.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentDirectionFilter
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentMethodFilter
import com.lanlavo.fastsale.util.OfflineConnectionMode
import kotlinx.coroutines.CancellationException

/**
 * The payments taken or made on this device for a period, by direction and payment method, with
 * their sum.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettlementPaymentsReportScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Computed once per entry into the screen. The options depend on explicit offline mode at that
    // moment, and a later change of mode does not refresh them while the screen stays composed.
    val periods = remember { OrdersUserRealTimeFilter.optionsForOfflineMode(OfflineConnectionMode.isExplicitOffline(context)) }
    // The starting period is TODAY, set without checking it against the options above.
    var period by remember { mutableStateOf(OrdersUserRealTimeFilter.TODAY) }
    // Held as the filter's name: the rows read it to sign their amounts.
    val directionFilter = remember { mutableStateOf(SettlementPaymentDirectionFilter.ALL.name) }
    var methodFilter by remember { mutableStateOf(SettlementPaymentMethodFilter.ALL) }
    // Null means a load is running and shows the spinner. An empty list means nothing to show,
    // either because nothing matched or because the load failed.
    var rows by remember { mutableStateOf<List<SettlementPaymentReportDTO>?>(null) }
    // Set only by a failed load and cleared when the next load starts, so an old message does not
    // outlive a filter change.
    var error by remember { mutableStateOf<String?>(null) }

    // Any change of period, direction or method cancels the running load and starts a new one, so
    // only the latest filter combination writes rows.
    LaunchedEffect(period, directionFilter.value, methodFilter) {
        rows = null
        error = null
        // runCatching also catches CancellationException, which is why the failure branch rethrows
        // it instead of showing a cancelled load as an error.
        runCatching {
            viewModel.loadSettlementPaymentsReport(
                context,
                period,
                SettlementPaymentDirectionFilter.valueOf(directionFilter.value),
                methodFilter,
            )
        }.onSuccess { rows = it }.onFailure {
            // A load replaced by a newer one (another filter) leaves the list to that one.
            if (it is CancellationException) throw it
            // An empty list, not null, stops the spinner. The error branch below is checked before
            // the empty branch, so the message is what shows.
            rows = emptyList()
            error = it.message ?: "Грешка при зареждане на плащанията."
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSettlementPaymentsReportScreen.settlementPaymentsTitle,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = ComposableSingletonsSettlementPaymentsReportScreen.backIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Picking a period writes a key of the loading effect, which starts a reload.
            ReportPeriodChips(periods, period) { period = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips store and compare the filter's name. Every value written comes from a
                // constant's name, so the valueOf call in the effect gets a name it knows.
                listOf(
                    SettlementPaymentDirectionFilter.ALL to "Всички",
                    SettlementPaymentDirectionFilter.INCOME to "Приходи",
                    SettlementPaymentDirectionFilter.EXPENSE to "Разходи",
                ).forEach { (f, label) ->
                    FilterChip(
                        selected = directionFilter.value == f.name,
                        onClick = { directionFilter.value = f.name },
                        label = { Text(label) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The method chips store the enum itself. Tapping the chip already selected writes
                // an equal value, which does not restart the effect.
                listOf(
                    SettlementPaymentMethodFilter.ALL to "Всички",
                    SettlementPaymentMethodFilter.CASH to "В брой",
                    SettlementPaymentMethodFilter.CARD to "Банка/карта",
                ).forEach { (f, label) ->
                    FilterChip(selected = methodFilter == f, onClick = { methodFilter = f }, label = { Text(label) })
                }
            }
            // A local copy lets the null check below smart-cast, since rows is a delegated state
            // property.
            val list = rows
            // Branch order matters: loading first, then a failure (which has also left an empty
            // list), then no matching payments, then the list.
            when {
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                error != null -> ReportEmptyText(error!!)
                list.isEmpty() -> ReportEmptyText("Няма плащания за избрания период.")
                else -> {
                    // Income adds to the total and expense takes from it.
                    val total = list.sumOf { if (OrdersViewModel.isSettlementIncomeOperation(it.operationType)) it.amount else -it.amount }
                    // Example: income 50.00 and expense 20.00 give 30.00. The sign follows each
                    // payment's operation type, not the filter, so with only expenses of 20.00 and
                    // 5.00 shown the total reads -25.00 while the cards show unsigned amounts.
                    Text("Общо: ${formatReportMoney(total)}", fontWeight = FontWeight.Bold)
                    // The item builder gets the same list the item count below is taken from,
                    // together with the direction state the cards read for their signs.
                    val itemContent = SettlementPaymentItemContent(list, directionFilter)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(list.size) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}

/** One payment: partner, document, payment type, time and amount (signed when both directions show). */
@Composable
internal fun SettlementPaymentCard(item: SettlementPaymentReportDTO, directionFilter: String) {
    // The operation type decides the colour of the amount and, when both directions show, its
    // sign.
    val income = OrdersViewModel.isSettlementIncomeOperation(item.operationType)
    // Example: with the ALL filter an income of 12.00 shows +12.00 and an expense shows −12.00.
    // With INCOME or EXPENSE chosen, every amount shows without a sign.
    val sign = when {
        directionFilter != SettlementPaymentDirectionFilter.ALL.name -> ""
        income -> "+"
        else -> "−"
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A partner with a blank name falls back to the client label followed by
                // partnerId.
                Text(item.partnerName.ifBlank { "Клиент ${item.partnerId}" }, fontWeight = FontWeight.SemiBold)
                Text(
                    sign + formatReportMoney(item.amount),
                    fontWeight = FontWeight.Bold,
                    color = if (income) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
            Text("Документ № ${item.documentNumber} · ${item.paymentTypeName}", style = MaterialTheme.typography.bodySmall)
            Text(
                formatReportDateTime(item.userRealTime),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
