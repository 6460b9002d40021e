package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showStornoErrorSnackbar(state: SnackbarHostState, error: String) { // Shows a storno error; suspends until the snackbar is dismissed.
    // The result is discarded, so no action on this snackbar is handled.
    state.showSnackbar(error)
}
