package com.lanlavo.fastsale.ui.viewmodel

/** Passes the sale invoice print error to the caller. */
internal fun reportSaleInvoicePrintError(onFinished: (String) -> Unit, printErr: String) {
    // printErr is forwarded unchanged, with no prefix or context added.
    onFinished(printErr)
}
