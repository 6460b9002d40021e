/*
 * Tells the user that no object is selected, via a suspending snackbar call.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showNoObjectSelectedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Няма избран обект.")
}
