/*
 * Performs the same reset and navigation as settlementUnpaidPrintChoiceNavigateA and differs only
 * in the final message, which reports that the invoice and the commercial document were printed.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.SalePosModePreferences

internal suspend fun settlementUnpaidPrintChoiceNavigateB(
    ctx: Context,
    ordersViewModel: OrdersViewModel,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    selectedPartner: androidx.compose.runtime.MutableState<PartnerDTO?>
) {
    if (SalePosModePreferences.isEnabled(ctx)) {
        selectedPartner.value?.takeIf { it.id > 0 }?.let { p ->
            SalePosModePreferences.setLastPartner(ctx, p.id, p.company)
        }
        ordersViewModel.prepareSalePosNewSale(ctx)
    } else {
        ordersViewModel.finalizeSubmittedSaleCleanup(ctx)
    }
    // popUpTo keeps the orders entry but removes everything above it, and launchSingleTop stops a
    // second new_operations copy from being stacked. The snackbar is shown after navigation, so it
    // appears on the new screen.
    navController.navigate("new_operations") {
        popUpTo("orders") { inclusive = false }
        launchSingleTop = true
    }
    snackbarHostState.showSnackbar("Фактурата и търговският документ са отпечатани. Нова продажба.")
}
