/*
 * Shows a fixed snackbar message for an invoice date check.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showInvalidDateSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Невалидна дата. Използвайте ДД.ММ.ГГГГ.")
}
