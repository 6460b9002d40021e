package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showStornoMessageSnackbar(state: SnackbarHostState, message: String) { // Shows a storno message; suspends until the snackbar is dismissed.
    // Queued after any snackbar currently showing on the same host state.
    state.showSnackbar(message)
}
