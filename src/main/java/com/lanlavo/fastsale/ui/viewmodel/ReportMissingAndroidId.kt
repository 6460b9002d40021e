/*
 * Reports to onResult a LicenseBlocked outcome with fixed text about a missing ANDROID_ID.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun reportMissingAndroidId(onResult: (LicenseCheckOutcome) -> Unit) {
    onResult(LicenseCheckOutcome.LicenseBlocked("Липсва ANDROID_ID на устройството."))
}
