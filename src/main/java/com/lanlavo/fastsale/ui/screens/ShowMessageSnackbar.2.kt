package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showMessageSnackbar(state: SnackbarHostState, message: String) { // Shows an info message; suspends until the snackbar is dismissed.
    // The returned SnackbarResult is dropped, so callers cannot tell an action from a dismissal.
    state.showSnackbar(message)
}
