/*
 * Shows a snackbar telling the user that no object is selected yet.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNoObjectSelected(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Няма избран обект — изберете обект в Продажба.")
}
