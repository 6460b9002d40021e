package com.lanlavo.fastsale.ui.viewmodel

/** Passes the storno credit document print error to the caller. */
internal fun reportStornoPrintError(onFinished: (String) -> Unit, err: String) {
    // The body is identical to reportStornoError; only the function name marks print failures.
    onFinished(err)
}
