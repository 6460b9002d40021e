/*
 * Once an unpaid invoice has been saved, this resets the sale state in one of two ways depending
 * on whether POS mode is enabled. It then opens the new-operations screen and shows a fixed
 * confirmation message.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.SalePosModePreferences

internal suspend fun settlementUnpaidPrintChoiceNavigateA(
    ctx: Context,
    ordersViewModel: OrdersViewModel,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    selectedPartner: androidx.compose.runtime.MutableState<PartnerDTO?>
) {
    if (SalePosModePreferences.isEnabled(ctx)) {
        // Only a selected partner with a positive id is stored as the last partner. A null or
        // non-positive selection leaves the stored value unchanged.
        selectedPartner.value?.takeIf { it.id > 0 }?.let { p ->
            SalePosModePreferences.setLastPartner(ctx, p.id, p.company)
        }
        ordersViewModel.prepareSalePosNewSale(ctx)
    } else {
        ordersViewModel.finalizeSubmittedSaleCleanup(ctx)
    }
    navController.navigate("new_operations") {
        popUpTo("orders") { inclusive = false }
        launchSingleTop = true
    }
    snackbarHostState.showSnackbar("Фактурата е записана. Нова продажба.")
}
