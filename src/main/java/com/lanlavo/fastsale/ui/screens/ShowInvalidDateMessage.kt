/*
 * Suspends while a snackbar reports an invalid date and asks for the DD.MM.YYYY format.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInvalidDateMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Невалидна дата. Използвайте ДД.ММ.ГГГГ.")
}
