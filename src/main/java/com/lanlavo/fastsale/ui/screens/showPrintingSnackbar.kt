/*
 * Shows a snackbar saying that printing has started.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showPrintingSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Принтиране…")
}
