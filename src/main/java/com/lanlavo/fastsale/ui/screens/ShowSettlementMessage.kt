/*
 * Shows a settlement message as a long snackbar.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showSettlementMessage(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    // Suspends the caller until the snackbar is dismissed.
    snackbarHostState.showSnackbar(message = msg, duration = SnackbarDuration.Long)
}
