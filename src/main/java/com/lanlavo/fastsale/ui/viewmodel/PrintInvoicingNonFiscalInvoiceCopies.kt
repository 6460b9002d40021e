package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

/** Съобщение при печат на нефискална фактура (оригинал + копие). */
internal fun printInvoicingNonFiscalInvoiceCopies(ctx: Context) {
    // Fixed short toast for original plus copy; the text does not vary per document.
    Toast.makeText(ctx, "Фактура (Оригинал + Копие)…", Toast.LENGTH_SHORT).show()
}
