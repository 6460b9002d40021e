package com.lanlavo.fastsale.ui.viewmodel

/** Reports that no printer is selected. */
internal fun reportPrinterSelected(onFinished: (String) -> Unit) {
    // onFinished is invoked exactly once, synchronously, with this fixed Bulgarian text.
    onFinished("Няма избран принтер.")
}
