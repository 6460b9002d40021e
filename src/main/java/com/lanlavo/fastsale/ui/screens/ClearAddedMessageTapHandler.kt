/*
 * Pointer-input handler. detectTapGestures keeps listening until the input coroutine is cancelled,
 * so every tap, not only the first, passes null to setAddedMessage.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Added-message line: a tap clears the message.
 */
internal class ClearAddedMessageTapHandler(
    private val addedMessage: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val state = addedMessage
        detectTapGestures(onTap = { setAddedMessage(state, null) })
    }
}
