/*
 * Mirrors a field's focus changes into a Compose interaction source as Focus and Unfocus events.
 * The Focus emitted on gain is kept in a MutableState because the later Unfocus must carry that
 * same instance.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState

private fun readFocusInteraction(
    delegate: MutableState<FocusInteraction.Focus?>
): FocusInteraction.Focus? =
    delegate.value

private fun writeFocusInteraction(
    delegate: MutableState<FocusInteraction.Focus?>,
    value: FocusInteraction.Focus?
) {
    delegate.value = value
}

private suspend fun emitScanFocusInteraction(
    hasFocus: Boolean,
    fieldInteractionSource: MutableInteractionSource,
    focusInteractionDelegate: MutableState<FocusInteraction.Focus?>
) {
    if (hasFocus) {
        val focus = FocusInteraction.Focus()
        writeFocusInteraction(focusInteractionDelegate, focus)
        fieldInteractionSource.emit(focus)
    } else {
        // On loss with no stored Focus, nothing is emitted, but the slot is still cleared.
        readFocusInteraction(focusInteractionDelegate)?.let { prev ->
            fieldInteractionSource.emit(FocusInteraction.Unfocus(prev))
        }
        writeFocusInteraction(focusInteractionDelegate, null)
    }
}
