package com.lanlavo.fastsale.ui.viewmodel

/** Reports that the storno credit document has no lines to print. */
internal fun reportStornoReprinted(onFinished: (String) -> Unit) {
    // The text matches the other no-lines reports, so change them together.
    onFinished("Няма редове за печат.")
}
