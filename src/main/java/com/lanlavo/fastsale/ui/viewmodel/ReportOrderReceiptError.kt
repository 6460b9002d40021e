package com.lanlavo.fastsale.ui.viewmodel

/** Passes the order receipt reprint error to the caller. */
internal fun reportOrderReceiptError(onFinished: (String) -> Unit, err: String) {
    // err is forwarded unchanged, so its wording reaches the callback verbatim.
    onFinished(err)
}
