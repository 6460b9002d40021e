/*
 * Asks the view model for an outcome built from the cached license and passes that outcome
 * unchanged to onResult.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun reportCachedLicenseOutcome(
    onResult: (LicenseCheckOutcome) -> Unit,
    model: OrdersViewModel,
    androidContext: Context,
    preferences: SharedPreferences,
) {
    onResult(model.licenseOutcomeFromCachedLicense(androidContext, preferences))
}
