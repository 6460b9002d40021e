/*
 * Reports a failed suggestion run with zero counts.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun applyTransferRequestSuggestionFinishedWithError(
    onFinished: (added: Int, skipped: Int, message: String) -> Unit,
    e: Exception,
) {
    // A null exception message falls back to fixed text.
    onFinished(
        0,
        0,
        e.message ?: "Грешка при генериране.",
    )
}
