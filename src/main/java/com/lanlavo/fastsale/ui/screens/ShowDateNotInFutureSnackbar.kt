/*
 * Shows a fixed snackbar message for an invoice date check.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showDateNotInFutureSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Датата на фактурата не може да е в бъдещето.")
}
