/*
 * Shows the given text in a snackbar and suspends until that snackbar is dismissed.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showMessageSnackbar(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    snackbarHostState.showSnackbar(msg)
}
