package com.lanlavo.fastsale.ui.viewmodel

/** Reports that the order receipt has no lines to print. */
internal fun reportOrderReceiptReprinted(onFinished: (String) -> Unit) {
    // The callback gets this fixed Bulgarian text, also used by the sale invoice and storno
    // reports.
    onFinished("Няма редове за печат.")
}
