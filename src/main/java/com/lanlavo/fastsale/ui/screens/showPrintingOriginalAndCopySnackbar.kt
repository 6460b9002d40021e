/*
 * Shows a snackbar saying that printing of an original plus a copy has started.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showPrintingOriginalAndCopySnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Принтиране (Оригинал + Копие)…")
}
