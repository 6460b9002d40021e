/*
 * Announces that invoice printing is in progress and suspends until the snackbar is dismissed.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showPrintingInvoiceSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Принтиране на фактура…")
}
