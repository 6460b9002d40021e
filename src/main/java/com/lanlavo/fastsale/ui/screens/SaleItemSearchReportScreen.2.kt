package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.ItemDTO

// Stores the picked item, keeps its lot only in batch mode and closes the item dialog.
internal fun onItemPicked(
    returnBatchOnly: Boolean,
    selectedItemState: MutableState<ItemDTO?>,
    lotInputState: MutableState<String>,
    showItemDialogState: MutableState<Boolean>,
    dto: ItemDTO,
    initialQty: Double,
    initialWeight: Double,
    initialRate: Double,
    lotNo: String,
    boxQty: Int,
    supplierGroup: String?,
    hsCode: String?,
    zSize: String?,
    discPercent: Double?,
    discFormula: String?,
    salesTaxPct: Double?,
    valRate: Double?,
    saleValue: Double?,
    defaultMarginPct: Double,
) {
    selectedItemState.value = dto
    // A blank lot becomes "NA", and "NA" in any case is then cleared, so "  " or "na" leaves the
    // lot input empty, while " L12 " becomes "L12".
    val cleanLot = lotNo.trim().ifBlank { "NA" }
    if (returnBatchOnly) {
        lotInputState.value =
            if (cleanLot.equals("NA", ignoreCase = true)) "" else cleanLot
        showItemDialogState.value = false
        return
    }

    // Outside batch mode the lot input is always cleared, whatever lot was picked.
    lotInputState.value = ""
    showItemDialogState.value = false
}

@Composable
internal fun SaleItemSearchTopBar(showItemDialogState: MutableState<Boolean>) {
    // The navigation icon here only closes the item dialog and leaves the back stack alone.
    CenterAlignedTopAppBar(
        title = {
            Text(text = "Select Item")
        },
        navigationIcon = {
            FilledTonalIconButton(
                onClick = { showItemDialogState.value = false },
                shape = CircleShape,
            ) {
                Icon(
                    imageVector = Icons.Filled.Inventory2,
                    contentDescription = "Sale Item Search",
                )
            }
        },
    )
}

@Composable
private fun SaleItemSearchAppBar(
    navController: NavController,
    errorMessageState: MutableState<String?>,
    activeTabState: MutableState<SaleItemSearchPhase>,
    partnerInputVisibleState: MutableState<Boolean>,
) {
    // The same 22% tint serves both container colours, so the bar does not change colour on
    // scroll.
    val surfaceSoft = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f)

    CenterAlignedTopAppBar(
        title = { Text(text = "Sale Item Search") },
        navigationIcon = {
            FilledTonalIconButton(
                onClick = {
                    when {
                        // An error always leaves the screen, whatever phase is active, so this
                        // check must stay first.
                        errorMessageState.value != null -> navController.popBackStack()
                        // Back steps one phase at a time, RESULTS to ITEM to MONTH to PARTNER, and
                        // only PARTNER leaves the screen.
                        activeTabState.value == SaleItemSearchPhase.PARTNER ->
                            navController.popBackStack()

                        // Returning to PARTNER also reopens the partner input.
                        activeTabState.value == SaleItemSearchPhase.MONTH -> {
                            activeTabState.value = SaleItemSearchPhase.PARTNER
                            partnerInputVisibleState.value = true
                        }

                        activeTabState.value == SaleItemSearchPhase.ITEM ->
                            activeTabState.value = SaleItemSearchPhase.MONTH

                        activeTabState.value == SaleItemSearchPhase.RESULTS ->
                            activeTabState.value = SaleItemSearchPhase.ITEM
                    }
                },
                shape = CircleShape,
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBackIosNew,
                    contentDescription = "Back",
                )
            }
        },
        expandedHeight = 44.dp,
        windowInsets = TopAppBarDefaults.windowInsets,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = surfaceSoft,
            scrolledContainerColor = surfaceSoft,
        ),
    )
}

@Composable
internal fun SaleItemSearchSnackbar(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}
