/*
 * Builds an AppUpdateRequired outcome from the caller's message and the bootstrap DTO's required
 * version code and name, then passes it to the callback.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.MobileAppBootstrapDTO
import com.lanlavo.fastsale.update.LicenseCheckOutcome

internal fun notifyAppUpdateRequired(
    onResult: (LicenseCheckOutcome) -> Unit,
    message: String,
    mobile: MobileAppBootstrapDTO
) {
    // The DTO values are used as given, with no defaults like the preference-based check.
    onResult(
        LicenseCheckOutcome.AppUpdateRequired(
            message = message,
            requiredVersionCode = mobile.requiredVersionCode,
            requiredVersionName = mobile.requiredVersionName
        )
    )
}
