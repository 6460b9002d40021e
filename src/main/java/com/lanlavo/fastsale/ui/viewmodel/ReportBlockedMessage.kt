package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.update.LicenseCheckOutcome

/**
 * The caller's message is passed through word for word, with no prefix added.
 */
suspend fun reportBlockedMessage(onResult: (LicenseCheckOutcome) -> Unit, message: String) {
    onResult(LicenseCheckOutcome.LicenseBlocked(message))
}
