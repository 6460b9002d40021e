package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi
import kotlinx.coroutines.CoroutineScope

/**
 * Main content of the sale item search screen: object and client header, then the
 * partner, month, item and results steps of the search.
 */
@Composable
private fun SaleItemSearchContent(
    objectNumber: Int,
    objectLabel: String,
    showPartidaField: Boolean,
    scope: CoroutineScope,
    model: OrdersViewModel,
    controller: NavController,
    selectedPartnerState: MutableState<PartnerDTO?>,
    readerSettingsReadyState: MutableState<Boolean>,
    readerSettingsErrorState: MutableState<String?>,
    searchPhaseState: MutableState<SaleItemSearchPhase>,
    branchPickLoadingState: MutableState<Boolean>,
    showPartnerPickerState: MutableState<Boolean>,
    saleMonthIndexState: MutableIntState,
    selectedItemState: MutableState<ItemDTO?>,
    partidaFilterState: MutableState<String>,
    showItemPickerState: MutableState<Boolean>,
    searchLoadingState: MutableState<Boolean>,
    searchErrorState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    matchesState: MutableState<List<StornoCreditSalePickUi>>,
    resultActionState: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // These are delegated views over state the caller owns. Assigning a `var` here writes back to
    // the caller's state. Reading any of them makes this composable recompose when it changes.
    val selectedPartner by selectedPartnerState
    val readerSettingsReady by readerSettingsReadyState
    val readerSettingsError by readerSettingsErrorState
    val searchPhase by searchPhaseState
    val branchPickLoading by branchPickLoadingState
    var showPartnerPicker by showPartnerPickerState
    var saleMonthIndex by saleMonthIndexState
    val selectedItem by selectedItemState
    var partidaFilter by partidaFilterState
    var showItemPicker by showItemPickerState
    val searchLoading by searchLoadingState
    val searchError by searchErrorState
    val matches by matchesState
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An object number of zero or below shows a dash. A positive number with a blank label
        // shows the number instead of an empty name.
        val objectNameDisplay = when {
            objectNumber <= 0 -> "—"
            objectLabel.isBlank() -> "обект #$objectNumber"
            else -> objectLabel
        }
        Text(
            text = "Обект: $objectNameDisplay",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        selectedPartner?.let { partner ->
            val clientDisplayName = partner.company2?.trim().orEmpty().ifEmpty { partner.company }
            Text(
                text = "Клиент: $clientDisplayName",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        when {
            // Readiness is checked before the error, so an error set while readiness is still
            // false stays hidden behind the spinner until readiness turns true.
            !readerSettingsReady -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            readerSettingsError != null -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = readerSettingsError!!,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(24.dp),
                    )
                }
            }
            else -> {
                when (searchPhase) {
                    SaleItemSearchPhase.PARTNER -> {
                        // While the branch pick is loading, the spinner replaces the prompt and
                        // the picker button.
                        if (branchPickLoading) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        } else {
                            Text(
                                text = "Изберете клиент за търсене на продажби.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // This only raises the flag. The picker itself is shown wherever the
                            // caller observes this state.
                            FilledTonalButton(
                                onClick = { showPartnerPicker = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(if (selectedPartner != null) "Смени клиент" else "Избери клиент")
                            }
                        }
                    }
                    SaleItemSearchPhase.MONTH -> {
                        Text(
                            text = "Период на продажбите",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        // Only indexes 0 to 2 are offered. Index 0 is the current month and each
                        // step goes one month further back. Every index other than 0 and 1 gets
                        // the "two months ago" label.
                        listOf<Int>(0, 1, 2).forEach { monthIndexOption: Int ->
                            val optionLabel = when (monthIndexOption) {
                                0 -> "Текущ месец"
                                1 -> "Предходен месец"
                                else -> "Преди 2 месеца"
                            }
                            // Choosing a month also moves straight to the item step, so this phase
                            // has no separate confirm action.
                            FilledTonalButton(
                                onClick = { saleMonthIndex = monthIndexOption
                                    searchPhaseState.value = SaleItemSearchPhase.ITEM  },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    Text(text = optionLabel, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        text = saleItemSearchMonthLabel(monthIndexOption),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    SaleItemSearchPhase.ITEM -> {
                        // A negative index means no month has been chosen yet, and the period line
                        // is skipped.
                        if ((saleMonthIndex >= 0)) {
                            Text(
                                text = "Период: ${saleItemSearchMonthLabel(saleMonthIndex)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text(
                            text = "Стока за търсене",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        selectedItem?.let { item ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                                ),
                            ) {
                                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(text = item.name, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        text = "Код: ${item.code ?: "—"}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The batch line depends only on the text being non-blank, not
                                    // on whether the batch field is shown.
                                    if (partidaFilter.isNotBlank()) {
                                        Text(
                                            text = "Партида: $partidaFilter",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }
                        // Like the client picker, this only sets the flag owned by the caller.
                        FilledTonalButton(
                            onClick = {
                                showItemPicker = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(if (selectedItem != null) "Смени стока" else "Избери стока")
                        }
                        if (showPartidaField) {
                            OutlinedTextField(
                                value = partidaFilter,
                                onValueChange = { partidaFilter = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Партида") },
                                placeholder = { Text("Номер на партида") },
                                singleLine = true,
                            )
                        }
                        // In the item step, loading and errors appear inline below the inputs, so
                        // the choices stay visible and editable.
                        if (searchLoading) {
                            Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                        searchError?.let { msg ->
                            Text(
                                text = msg,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                            )
                        }
                        // runSearch gets the state holders rather than their values. This lets it
                        // set loading, error, matches and the phase itself.
                        FilledTonalButton(
                            onClick = {
                                 runSearch(
                                    objectNumber,
                                    scope,
                                    model,
                                    selectedPartnerState,
                                    snackbarHostState,
                                    selectedItemState,
                                    saleMonthIndexState,
                                    searchLoadingState,
                                    searchErrorState,
                                    partidaFilterState,
                                    showPartidaField,
                                    matchesState,
                                    resultActionState,
                                    searchPhaseState,
                                )
                                    },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = selectedItem != null && !searchLoading,
                        ) {
                            Text(if (searchLoading) "Търсене…" else "Търси продажби")
                        }
                    }
                    SaleItemSearchPhase.RESULTS -> {
                        // The item header appears only when an item is still selected. A cleared
                        // item hides the header but keeps the results.
                        selectedItem?.let { item ->
                            Text(
                                text = "Стока: ${item.name}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        when {
                            // Loading takes precedence over an error, and an error takes
                            // precedence over the list. An empty match list renders as an empty
                            // column with no message.
                            searchLoading -> {
                                Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator()
                                }
                            }
                            searchError != null -> {
                                Text(
                                    text = searchError!!,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.Center,
                                )
                            }
                            else -> {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(bottom = 16.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // LazyColumn keys must be unique. Two matches with the same
                                    // operation type and document number would make the list
                                    // throw, so each pair may appear only once in the matches.
                                    items(matches, key = { "${it.operationType}-${it.documentNumber}" }) { entry ->
                                        val documentKey = "${entry.operationType}-${entry.documentNumber}"
                                        Text(text = documentKey)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
