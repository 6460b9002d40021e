/*
 * Suspends while a snackbar reports that no object is selected.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showNoObjectSelectedMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Няма избран обект.")
}
