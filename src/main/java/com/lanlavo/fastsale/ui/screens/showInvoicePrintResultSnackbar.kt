/*
 * Maps an invoice print result to a snackbar: null means success, an empty string means printing
 * is disabled in settings, and any other text is shown as the error.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showInvoicePrintResultSnackbar(err: String?, snackbarHostState: SnackbarHostState) {
    when (err) {
        null -> snackbarHostState.showSnackbar("Успешен печат на фактура")
        "" -> snackbarHostState.showSnackbar("Печатът е изключен в настройките (Фактуриране).")
        else -> snackbarHostState.showSnackbar("Грешка: $err")
    }
}
