/*
 * Handles the favorite-add outcome. A false flag is ignored, so a failed add neither shows msg nor
 * clears a message that is already displayed.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function2

/**
 * Add-to-favorites result: shows the [added message][addedMessage] on success.
 */
internal class AddedMessageCallback(private val addedMessage: MutableState<String?>) :
    Function2<Boolean, String, Unit> {
    override fun invoke(added: Boolean, msg: String) {
        if (added) {
            setAddedMessage(addedMessage, msg)
        }
    }
}
