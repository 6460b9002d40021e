/*
 * Same steps as reportCachedLicenseOutcome: the view model derives an outcome from the cached
 * license, and onResult receives it unchanged.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun reportCachedLicenseOutcomeRetry(
    onResult: (LicenseCheckOutcome) -> Unit,
    model: OrdersViewModel,
    androidContext: Context,
    preferences: SharedPreferences,
) {
    onResult(model.licenseOutcomeFromCachedLicense(androidContext, preferences))
}
