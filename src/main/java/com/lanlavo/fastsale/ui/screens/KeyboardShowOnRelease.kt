/*
 * Collects interaction events from a flow and shows the software keyboard only when a press is
 * released; presses, cancels and other interactions are ignored.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.flow.FlowCollector

/** Слушает нажатие; при отпускании показывает мягкую клавиатуру. */
internal class KeyboardShowOnRelease(
    private val controller: SoftwareKeyboardController?,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) {
            // A null controller turns this into a no-op.
            controller?.show()
        }
    }
}
