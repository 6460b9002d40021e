/*
 * Shows a fixed Bulgarian snackbar asking for the invoice number, suspending until the snackbar is
 * dismissed.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

internal class ShowInvoiceNumberPromptAction(
    private val snackbarHostState: SnackbarHostState
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Въведете номер на фактурата.")
    }
}
