/*
 * Reports to onResult a LicenseBlocked outcome with a fixed message about a missing manager-issued
 * device_id/token.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun reportManagerIssuedLicenseMissing(onResult: (LicenseCheckOutcome) -> Unit) {
    onResult(
        LicenseCheckOutcome.LicenseBlocked(
            "Липсва manager-issued device_id/token от Manager. Обнови Manager приложението."
        ),
    )
}
