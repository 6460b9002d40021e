package com.lanlavo.fastsale.ui.viewmodel

/** Reports that no thermal printer is configured. */
internal fun reportStornoPrinterConfigured(onFinished: (String) -> Unit) {
    // This message names a thermal printer, unlike the generic no-printer report.
    onFinished("Няма конфигуриран термопринтер.")
}
