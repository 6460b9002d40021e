/*
 * Same as reportCheckException: the exception message, or null, follows a fixed prefix inside
 * LicenseBlocked.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun reportCheckFailure(onResult: (LicenseCheckOutcome) -> Unit, e: Exception) {
    onResult(LicenseCheckOutcome.LicenseBlocked("Грешка: ${e.message}"))
}
