/*
 * Turns an invoice print outcome into a snackbar message. A null error means success, an empty
 * string means printing is turned off in the settings, and any other text is shown as the error.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showPrintResult(err: String?, snackbarHostState: SnackbarHostState) {
    if (err == null) {
        snackbarHostState.showSnackbar("Успешен печат на фактура")
    } else if (err.isEmpty()) {
        snackbarHostState.showSnackbar("Печатът е изключен в настройките (Фактуриране).")
    } else {
        snackbarHostState.showSnackbar("Грешка: $err")
    }
}
