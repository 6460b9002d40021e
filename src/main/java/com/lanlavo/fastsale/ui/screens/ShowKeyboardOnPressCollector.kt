/*
 * Collects a component's interaction flow and opens the soft keyboard for the search EditText held
 * in state on each completed press. Only PressInteraction.Release triggers this, and every other
 * interaction is ignored.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanlavo.fastsale.ui.components.showIme
import kotlinx.coroutines.flow.FlowCollector

private class ShowKeyboardOnPressCollector(
    private val searchHardwareEditText: MutableState<EditText?>,
    private val context: Context,
    private val keyboardController: SoftwareKeyboardController?,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) {
            // If no EditText is registered yet, the release is dropped silently.
            val et = searchHardwareEditText.value ?: return
            // Soft input on focus is switched on before the keyboard is requested.
            et.showSoftInputOnFocus = true
            // Posting queues the request to run later on the view's thread rather than inside
            // emit. Both showIme and the Compose keyboard controller are then asked to show it.
            et.post {
                showIme(context, et)
                keyboardController?.show()
            }
        }
    }
}
