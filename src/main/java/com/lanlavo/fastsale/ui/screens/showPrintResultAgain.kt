/*
 * Maps an invoice print outcome to a snackbar in the same way as showPrintResult, but written as a
 * when expression.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showPrintResultAgain(err: String?, snackbarHostState: SnackbarHostState) {
    when {
        err == null -> snackbarHostState.showSnackbar("Успешен печат на фактура")
        // This branch is reached only when err is non-null, so the isEmpty call needs no null
        // check.
        err.isEmpty() -> snackbarHostState.showSnackbar("Печатът е изключен в настройките (Фактуриране).")
        else -> snackbarHostState.showSnackbar("Грешка: $err")
    }
}
