package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showErrorSnackbar(state: SnackbarHostState, error: String) { // Shows an error message; suspends until the snackbar is dismissed.
    // Waits behind any snackbar already showing on this host state.
    state.showSnackbar(error)
}
