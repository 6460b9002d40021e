/*
 * Delegates to the view model's explicit-offline resolution with the given context and
 * preferences, then forwards that outcome unchanged to onResult.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.update.LicenseCheckOutcome

suspend fun resolveExplicitOfflineOutcome(
    onResult: (LicenseCheckOutcome) -> Unit,
    model: OrdersViewModel,
    context: Context,
    preferences: SharedPreferences,
) {
    onResult(model.resolveExplicitOfflineLicenseOutcome(context, preferences))
}
