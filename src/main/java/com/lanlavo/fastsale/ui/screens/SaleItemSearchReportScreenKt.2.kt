package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the selections, stores the search parameters and runs the search,
// then publishes results, metadata, errors and phase.
private fun runSearch(
    objectId: Int,
    scope: kotlinx.coroutines.CoroutineScope,
    model: OrdersViewModel,
    partnerState: MutableState<PartnerDTO?>,
    snackbarHostState: SnackbarHostState,
    itemState: MutableState<ItemDTO?>,
    monthsAgoState: MutableIntState,
    searchLoadingState: MutableState<Boolean>,
    searchErrorState: MutableState<String?>,
    lotFilterState: MutableState<String>,
    lotsSupported: Boolean,
    searchResultsState: MutableState<List<StornoCreditSalePickUi>>,
    searchMetaState: MutableState<List<SaleDocumentMetaDTO>>,
    phaseState: MutableState<SaleItemSearchPhase>,
) {
    val p = selectedPartner(partnerState) ?: run {
        scope.launch { snackbarHostState.showSnackbar("Изберете клиент.") }
        return
    }
    val item = selectedItem(itemState) ?: run {
        scope.launch { snackbarHostState.showSnackbar("Изберете стока.") }
        return
    }
    if (objectId <= 0) {
        scope.launch { snackbarHostState.showSnackbar("Няма избран обект.") }
        return
    }
    val months = selectedMonthsAgo(monthsAgoState)
    // Zero is a valid period. Only negative values mean nothing is selected.
    if (months < 0) {
        scope.launch { snackbarHostState.showSnackbar("Изберете период.") }
        return
    }
    setSearchLoading(searchLoadingState, true)
    setSearchError(searchErrorState, null)
    // The stored lot filter is untrimmed, unlike the one passed to the search.
    model.setSaleItemSearchTarget(
        item.id,
        if (lotsSupported) lotFilter(lotFilterState) else null,
    )
    model.setSaleItemSearchMonthsAgo(months)
    scope.launch {
        try {
            // Months and lot filter are read again when the coroutine runs. A blank or
            // whitespace-only lot is sent as null.
            val lf = if (lotsSupported) lotFilter(lotFilterState) else null
            val rows = model.searchSalesContainingItemApi(
                objectId,
                p.id,
                item.id,
                selectedMonthsAgo(monthsAgoState),
                lf?.trim()?.takeIf { it.isNotEmpty() },
            )
            setSearchResults(searchResultsState, rows)
            // Company name is the trimmed company2 if it is non-empty, otherwise company. For
            // example, company2 "  " falls back to company.
            val meta: List<SaleDocumentMetaDTO> = rows.map { row ->
                SaleDocumentMetaDTO(
                    operationType = row.operationType,
                    documentNumber = row.documentNumber,
                    hasInvoice = row.hasInvoice,
                    invoiceNumber = row.invoiceNumber,
                    docDate = row.docDate,
                    companyId = p.id,
                    companyName = p.company2?.trim()?.takeIf { it.isNotEmpty() } ?: p.company,
                    userRealTimeRaw = row.userRealTime,
                    totalSumForStorno = row.totalSum,
                    hasFiscalBon = row.hasFiscalBon,
                )
            }
            setSearchMeta(searchMetaState, meta)
            setSearchError(
                searchErrorState,
                if (rows.isEmpty()) {
                    "Няма продажби с тази стока за избрания период."
                } else {
                    null
                },
            )
        } catch (e: Exception) {
            // A null or blank exception message falls back to the generic text.
            val msg = e.message?.trim().orEmpty().ifBlank { "Грешка при търсене." }
            setSearchError(searchErrorState, msg)
            setSearchResults(searchResultsState, emptyList())
            setSearchMeta(searchMetaState, emptyList())
            // showSnackbar suspends until the snackbar is dismissed, so loading stays true and the
            // phase stays unchanged until then.
            snackbarHostState.showSnackbar(msg)
        } finally {
            setSearchLoading(searchLoadingState, false)
            // The phase moves to RESULTS after both success and failure, so the error text is
            // shown on the results screen.
            setPhase(phaseState, SaleItemSearchPhase.RESULTS)
        }
    }
}
