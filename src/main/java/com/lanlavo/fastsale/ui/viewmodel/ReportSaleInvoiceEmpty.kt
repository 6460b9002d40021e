package com.lanlavo.fastsale.ui.viewmodel

/** Reports a sale invoice reprint with no error message. */
internal fun reportSaleInvoiceEmpty(onFinished: (String) -> Unit) {
    // The callback still runs, once and synchronously, with an empty string.
    onFinished("")
}
