/*
 * Suspends while a snackbar shows the given text unchanged.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showSnackbarMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
