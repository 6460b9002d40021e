/*
 * Shows a fixed Bulgarian snackbar saying that the data for сторно/КИ is missing.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showMissingDataSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Липсват данни за сторно/КИ.")
}
