/*
 * Turns the version gate's verdict into a callback outcome: AppUpdateRequired with the label and
 * stored version details when an update is needed, otherwise Ok.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.update.AppUpdateGate
import com.lanlavo.fastsale.update.LicenseCheckOutcome

fun OrdersViewModel.checkAppVersionLicense(context: Context, onResult: (LicenseCheckOutcome) -> Unit) {
    if (AppUpdateGate.isUpdateRequired(context)) {
        val p = AppUpdateGate.prefs(context)
        onResult(
            LicenseCheckOutcome.AppUpdateRequired(
                message = "Необходима е актуализация до ${AppUpdateGate.requiredVersionLabel(context)}.",
                requiredVersionCode = p.getInt("manager_required_app_version_code", 0),
                requiredVersionName = p.getString("manager_required_app_version_name", "").orEmpty()
            )
        )
    } else {
        onResult(LicenseCheckOutcome.Ok("OK"))
    }
}
