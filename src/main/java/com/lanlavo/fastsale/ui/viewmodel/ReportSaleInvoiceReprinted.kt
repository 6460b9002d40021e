package com.lanlavo.fastsale.ui.viewmodel

/** Reports that the sale invoice has no lines to print. */
internal fun reportSaleInvoiceReprinted(onFinished: (String) -> Unit) {
    // This is the same fixed text as the order receipt and storno no-lines reports.
    onFinished("Няма редове за печат.")
}
