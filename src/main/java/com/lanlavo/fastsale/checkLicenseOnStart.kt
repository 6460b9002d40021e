package com.lanlavo.fastsale

import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.update.LicenseCheckOutcome

private suspend fun checkLicenseOnStart(
    skipInitialLicenseCheck: Boolean,
    viewModel: OrdersViewModel,
    activity: MainActivity,
    state: MutableState<LicenseCheckOutcome?>,
) {
    // When skipped, state is never written and keeps its prior value, typically null.
    if (skipInitialLicenseCheck) return
    viewModel.checkLicense(activity) { outcome -> state.value = outcome }
}
