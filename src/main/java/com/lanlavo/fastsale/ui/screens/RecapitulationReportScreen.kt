/*
 * Shows the recapitulation report for the object id kept in the "app_settings" preferences. When
 * the screen enters composition, a LaunchedEffect asks OrdersViewModel.loadRecapitulationReport
 * for the report and passes it two callbacks: the first stores the report, and the second ends
 * loading and keeps any error message. The Scaffold body then shows one of three states: a
 * spinner, a message, or three cards built by RecapitulationSection. Each card is a list of
 * label/value text pairs, and recapLine formats the count-and-sum lines of the documents card.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import com.lanlavo.fastsale.data.model.RecapitulationReportDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/** Counts and sums of the object's documents, payments and stock value since the report session began. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecapitulationReportScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    // This is read once per composition because of remember. It is -1 when the key is absent, and
    // that value is passed to the view model unchanged.
    val objectId = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1) }
    // This stays null until the first callback delivers a report. If it is still null when loading
    // ends, the body shows the fallback message instead of the cards.
    var report by remember { mutableStateOf<RecapitulationReportDTO?>(null) }
    // This starts true so the spinner shows before any callback runs. Only the completion callback
    // sets it to false.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // The effect is keyed on objectId, which is remembered and so constant here, so the load runs
    // once each time the screen enters composition.
    LaunchedEffect(objectId) {
        viewModel.loadRecapitulationReport(context, objectId, { report = it }) { msg ->
            // An empty message means the report finished without an error.
            loading = false
            // ifEmpty turns "" into null so the message branch is not taken. A non-empty message
            // replaces the cards even if a report was already delivered, because the when below
            // tests error before the report.
            error = msg.ifEmpty { null }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsRecapitulationReportScreen.recapitulationTitle,
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        content = ComposableSingletonsRecapitulationReportScreen.backIcon,
                    )
                },
            )
        },
    ) { padding ->
        val r = report
        // The branch order decides what wins. Loading is tested first, so a report that arrives
        // before the completion callback still shows the spinner. The local r is what lets the
        // else branch use the report as non-null, since a delegated var cannot be smart-cast.
        when {
            loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // If there is no error text and no report, the fixed fallback text is shown instead.
            error != null || r == null -> Box(Modifier.padding(padding)) { ReportEmptyText(error ?: "Няма данни.") }
            else -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each of the seven lines pairs a document count with its sum through recapLine.
                RecapitulationSection(
                    "Документи",
                    listOf(
                        recapLine("Продажби", r.saleCount, r.saleSum),
                        recapLine("Фактури към продажби", r.salesInvoiceCount, r.salesInvoiceSum),
                        recapLine("Доставки", r.deliveryCount, r.deliverySum),
                        recapLine("Фактури към доставки", r.deliveryInvoiceCount, r.deliveryInvoiceSum),
                        recapLine("Сторно", r.stornoCount, r.stornoSum),
                        recapLine("Кредитни известия (отчетени)", r.creditNotesReportedCount, r.creditNotesReportedSum),
                        recapLine("Кредитни известия (неотчетени)", r.creditNotesUnreportedCount, r.creditNotesUnreportedSum),
                    ),
                )
                // The cash section shows amounts only, with no counts, each formatted by
                // formatReportMoney.
                RecapitulationSection(
                    "Каса",
                    listOf(
                        "Приходи" to formatReportMoney(r.salesCashIncome),
                        "Разходи" to formatReportMoney(r.salesCashExpense),
                        "Салдо" to formatReportMoney(r.salesCashBalance),
                    ),
                )
                RecapitulationSection("Склад", listOf("Стойност на наличността" to formatReportMoney(r.stockValueSum)))
            }
        }
    }
}

/**
 * Joins the count and the formatted sum. For example, count 3 and sum 12.5 give "3 бр. · 12.50
 * лв.".
 */
private fun recapLine(label: String, count: Int, sum: Double): Pair<String, String> =
    label to "$count бр. · ${formatReportMoney(sum)}"

@Composable
private fun RecapitulationSection(title: String, lines: List<Pair<String, String>>) {
    // Draws one card per section: a bold title, a divider, then one row per label/value pair in
    // list order.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            HorizontalDivider()
            lines.forEach { (label, value) ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The weight makes the label take all the width the value leaves. A long label
                    // therefore wraps, while the value keeps its width at the right edge.
                    Text(label, modifier = Modifier.weight(1f))
                    Text(value, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
