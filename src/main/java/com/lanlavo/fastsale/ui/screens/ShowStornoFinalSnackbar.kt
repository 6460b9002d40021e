package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showStornoFinalSnackbar(state: SnackbarHostState, message: String) { // Shows the final storno message; suspends until the snackbar is dismissed.
    // Callers in the same coroutine resume only after this snackbar closes.
    state.showSnackbar(message)
}
