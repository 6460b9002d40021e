/*
 * Shows the printing-disabled notice, the same text as an empty invoice print error.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showPrinterDisabledSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Печатът е изключен в настройките (Фактуриране).")
}
