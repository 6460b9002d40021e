/*
 * Same delegation as resolveExplicitOfflineOutcome: the view model resolves the explicit-offline
 * outcome from context and preferences, and onResult receives it.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun resolveExplicitOfflineOutcomeRetry(
    onResult: (LicenseCheckOutcome) -> Unit,
    model: OrdersViewModel,
    androidContext: Context,
    preferences: SharedPreferences,
) {
    onResult(model.resolveExplicitOfflineLicenseOutcome(androidContext, preferences))
}
