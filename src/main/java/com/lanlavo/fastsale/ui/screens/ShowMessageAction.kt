/*
 * Shows the message given at construction as a snackbar, suspending until it is dismissed or times
 * out.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

internal class ShowMessageAction(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(msg)
    }
}
