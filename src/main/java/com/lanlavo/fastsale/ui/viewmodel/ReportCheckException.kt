/*
 * Reports an exception to onResult as LicenseBlocked; a null message appears as the text null.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun reportCheckException(onResult: (LicenseCheckOutcome) -> Unit, e: Exception) {
    onResult(LicenseCheckOutcome.LicenseBlocked("Грешка: ${e.message}"))
}
