package com.lanlavo.fastsale.ui.viewmodel

/** Край на рекапитулацията: onFinished с празно съобщение. */
internal fun finishRecapitulationReport(onFinished: (String) -> Unit) {
    // Completion goes through the same callback that carries error text, here with no text.
    onFinished("")
}
