/*
 * Suspends while a snackbar says the invoice date cannot be in the future.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDateInFutureMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Датата на фактурата не може да е в бъдещето.")
}
