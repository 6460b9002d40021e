/*
 * Ends a printed unpaid sale: readies the next point-of-sale sale or cleans up the submitted one,
 * then returns to the operations screen and confirms with a snackbar.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.SalePosModePreferences

private suspend fun confirmPostSaleUnpaidPrintChoice(
    ctx: Context,
    ordersViewModel: OrdersViewModel,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    selectedPartner: MutableState<PartnerDTO?>,
) {
    if (SalePosModePreferences.isEnabled(ctx)) {
        // A missing partner or one with id zero or below is not remembered.
        selectedPartner.value?.takeIf { it.id > 0 }?.let { p ->
            SalePosModePreferences.setLastPartner(ctx, p.id, p.company)
        }
        ordersViewModel.prepareSalePosNewSale(ctx)
    } else {
        ordersViewModel.finalizeSubmittedSaleCleanup(ctx)
    }
    navController.navigate("new_operations") {
        // Keeps "orders" on the back stack and drops the screens above it.
        popUpTo("orders") { inclusive = false }
        launchSingleTop = true
    }
    // Suspends until the snackbar is dismissed.
    snackbarHostState.showSnackbar(
        "Фактурата и търговският документ са отпечатани. Нова продажба.",
    )
}
