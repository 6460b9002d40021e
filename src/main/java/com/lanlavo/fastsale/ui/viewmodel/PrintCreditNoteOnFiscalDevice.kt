package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.widget.Toast

/** Съобщение при печат на кредитно известие (оригинал + копие). */
internal fun printCreditNoteOnFiscalDevice(ctx: Context) {
    // Fixed text in a short toast; no document number is included, unlike the fiscal sale
    // messages.
    Toast.makeText(ctx, "Кредитно известие (Оригинал + Копие)…", Toast.LENGTH_SHORT).show()
}
