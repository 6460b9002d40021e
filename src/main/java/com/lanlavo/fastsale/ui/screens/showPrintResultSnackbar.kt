/*
 * Reports a general print result: null shows success, an empty string shows nothing, and any other
 * text is shown as the print error.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showPrintResultSnackbar(err: String?, snackbarHostState: SnackbarHostState) {
    when (err) {
        null -> snackbarHostState.showSnackbar("Успешен печат")
        "" -> {}
        else -> snackbarHostState.showSnackbar("Грешка при печат: $err")
    }
}
