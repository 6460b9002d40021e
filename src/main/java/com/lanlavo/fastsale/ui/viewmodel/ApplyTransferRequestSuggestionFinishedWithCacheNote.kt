/*
 * Ends a suggestion run with zero added and zero skipped, with a note that no cached 30-day
 * manager analysis exists.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun applyTransferRequestSuggestionFinishedWithCacheNote(
    onFinished: (added: Int, skipped: Int, message: String) -> Unit,
) {
    onFinished(
        0,
        0,
        "Няма 30-дневен анализ от мениджъра. Свържете се веднъж онлайн, за да се кешира тенденцията, после локалните продажби ще я допълват.",
    )
}
