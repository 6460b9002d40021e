/*
 * Reports zero added and skipped rows when the chosen period yields no suggestions.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun applyTransferRequestSuggestionFinishedWithNoPeriodNote(
    onFinished: (added: Int, skipped: Int, message: String) -> Unit,
) {
    onFinished(0, 0, "Няма предложени редове за избрания период.")
}
