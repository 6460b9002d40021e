/*
 * Suspends while a snackbar asks the user to enter the invoice number.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showEnterInvoiceNumberMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Въведете номер на фактурата.")
}
