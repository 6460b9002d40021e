package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showAddedRowsSnackbar(state: SnackbarHostState, message: String?, added: Int) { // Shows the given message, or an "added rows" summary when there is none.
    // A non-null message always wins; added of zero or less picks the second text.
    state.showSnackbar(message ?: if (added > 0) "Добавени $added реда." else "Няма добавени редове.")
}
