package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.lanlavo.fastsale.data.model.ExpiringLotReportRowDTO
import com.lanlavo.fastsale.data.model.ExpiringLotsReportDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

// Kept apart from the pieces' file name: the Compose compiler names its own singletons class after
// this file, and ExpiringLotsReportScreen.kt would give the same name as the pieces' object.
private typealias ExpiringLotsSingletons = `ComposableSingletons$ExpiringLotsReportScreenKt`

/** The object's lots in stock by their end date, soonest first; searchable by item or lot. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpiringLotsReportScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    val objectId = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1) }
    var searchText by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var report by remember { mutableStateOf<ExpiringLotsReportDTO?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(objectId, query) {
        report = null
        error = null
        runCatching { viewModel.loadExpiringLotsReport(context, objectId, query) }
            .onSuccess { report = it }
            .onFailure {
                if (it is CancellationException) throw it
                error = it.message ?: "Грешка при зареждане на партидите."
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ExpiringLotsSingletons.expiringLotsTitle,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = ExpiringLotsSingletons.backIcon)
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
                label = ExpiringLotsSingletons.searchFieldLabel,
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { query = searchText.trim() }, content = ExpiringLotsSingletons.searchIcon)
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { query = searchText.trim() }),
            )
            val r = report
            when {
                error != null -> ReportEmptyText(error!!)
                r == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                r.rows.isEmpty() -> ReportEmptyText("Няма партиди в наличност.")
                else -> {
                    val today = LocalDate.now().toString()
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        item(content = ExpiringLotsSingletons.columnHeaderItem)
                        items(r.rows.size) { index ->
                            ExpiringLotsTableRow(r.rows[index], today)
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                        }
                    }
                }
            }
        }
    }
}

/** The share of the row each column takes, the same in the header and in the rows. */
private fun RowScope.expiringLotsColumn(index: Int): Modifier = Modifier.weight(listOf(1.8f, 1f, 1f, 0.8f)[index])

@Composable
internal fun ExpiringLotsColumnHeader() {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        listOf("Стока", "Партида", "Годно до", "К-во").forEachIndexed { i, label ->
            Text(
                label,
                modifier = expiringLotsColumn(i),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
                textAlign = if (i == 3) TextAlign.End else TextAlign.Start,
            )
        }
    }
}

/** One lot; an end date already past shows in the error colour. */
@Composable
private fun ExpiringLotsTableRow(row: ExpiringLotReportRowDTO, today: String) {
    val end = row.endDate?.trim()?.take(10)?.ifEmpty { null }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = expiringLotsColumn(0)) {
            Text(row.name ?: "—", fontWeight = FontWeight.SemiBold)
            row.itemCode?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        Text(row.lot?.trim()?.ifEmpty { null } ?: "NA", modifier = expiringLotsColumn(1))
        Text(
            end ?: "—",
            modifier = expiringLotsColumn(2),
            color = if (end != null && end < today) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        Text(
            String.format(Locale.US, "%.3f", row.quantity).trimEnd('0').trimEnd('.') + " " + row.measure.orEmpty(),
            modifier = expiringLotsColumn(3),
            textAlign = TextAlign.End,
        )
    }
}
