package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Double tap fills the paid amount with the due amount, except for on-account settlements.
internal fun PaidTextTapHandlerAlt(
    onAccountUnpaidSettlement: Boolean,
    dueAmount: Double,
    paidText: MutableState<String>
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = {
            if (!onAccountUnpaidSettlement) {
                // Uses the default locale, so 7.333 becomes "7.33" or "7,33". Whatever reads
                // paidText must handle both separators.
                paidText.value = String.format("%.2f", dueAmount)
            }
        }
    )
}
