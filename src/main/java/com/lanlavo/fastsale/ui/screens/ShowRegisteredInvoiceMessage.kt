/*
 * Shows the registered invoice number in a snackbar, then can return to the deliveries report
 * screen.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController

internal suspend fun showRegisteredInvoiceMessage(
    snackbar: SnackbarHostState,
    registered: String,
    returnToReports: Boolean,
    navController: NavController
) {
    snackbar.showSnackbar("Регистрирана фактура № $registered")
    // showSnackbar suspends until the snackbar is dismissed, so navigation waits for it to close;
    // the reports route stays on the stack.
    if (returnToReports) {
        navController.popBackStack("reports/deliveries", inclusive = false, saveState = false)
    }
}
