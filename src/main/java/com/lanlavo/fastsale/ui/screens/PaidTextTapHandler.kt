package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Double tap fills the paid amount with the due amount, except for on-account settlements.
internal fun PaidTextTapHandler(
    onAccountUnpaidSettlement: Boolean,
    dueAmount: Double,
    paidText: MutableState<String>
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = {
            if (!onAccountUnpaidSettlement) {
                // Formats with the default locale, so 12.5 becomes "12.50" or "12,50". Code
                // parsing paidText must accept either form.
                paidText.value = String.format("%.2f", dueAmount)
            }
        }
    )
}
