/*
 * Builds a pointer-input handler that calls the keyboard-hiding callback at the start of every
 * gesture.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun HidePartnerKeyboardOnTap(
    hidePartnerKeyboard: State<() -> Unit>
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        // With requireUnconsumed false, a down already consumed by a child still counts, so taps
        // on buttons also hide the keyboard.
        awaitFirstDown(requireUnconsumed = false)
        // The callback is read from State on each gesture, so the latest one runs rather than the
        // one captured when the handler was built.
        hidePartnerKeyboard.value()
    }
}
