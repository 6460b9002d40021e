package com.lanlavo.fastsale.ui.viewmodel

/** Passes the storno credit document error to the caller. */
internal fun reportStornoError(onFinished: (String) -> Unit, err: String) {
    // err is passed through unchanged, and the callback runs once, synchronously.
    onFinished(err)
}
