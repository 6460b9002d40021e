/*
 * Shows the same printing-started snackbar as showPrintingSnackbar.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showPrintingSnackbarAgain(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Принтиране…")
}
