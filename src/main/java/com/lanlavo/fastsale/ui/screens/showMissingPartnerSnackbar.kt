/*
 * Picks a missing-supplier or missing-client message by the delivery flag and shows it as a
 * snackbar.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showMissingPartnerSnackbar(isDelivery: Boolean, snackbarHostState: SnackbarHostState) {
    val msg = if (isDelivery) "Липсва доставчик за фактуриране." else "Липсва клиент за фактуриране."
    snackbarHostState.showSnackbar(msg)
}
