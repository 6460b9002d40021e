package com.lanlavo.fastsale.ui.viewmodel

/** Reports a storno credit document reprint with no error message. */
internal fun reportStornoEmpty(onFinished: (String) -> Unit) {
    // As with the sale invoice report, the callback runs once with an empty string.
    onFinished("")
}
