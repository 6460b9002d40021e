package com.lanlavo.fastsale

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.update.LicenseCheckOutcome

internal suspend fun runStartupLicenseAndInitialLoad(
    skipNetworkChecks: Boolean,
    viewModel: OrdersViewModel,
    context: MainActivity,
    licenseOutcome: LicenseCheckOutcome?,
    setLicenseOutcome: (LicenseCheckOutcome?) -> Unit,
) {
    // When skipped, the outcome is never set and keeps its prior value, [licenseOutcome].
    if (skipNetworkChecks) return
    viewModel.checkLicense(context) { outcome -> setLicenseOutcome(outcome) }
}
