/*
 * Applies a scanned manager QR code: it looks up the database name on the IO dispatcher, then puts
 * the address and name into the screen state and prefs and re-inits the network client. After that
 * it either calls the settings callback or waits for the view model's license check and acts on
 * the outcome. qrApplying brackets the whole run.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.update.LicenseCheckOutcome
import com.lanlavo.fastsale.util.ManagerQrParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** Runs the view model's license check and resumes with its outcome. */
internal suspend fun awaitLicenseCheck(context: Context, viewModel: OrdersViewModel): LicenseCheckOutcome =
    suspendCancellableCoroutine { cont ->
        viewModel.checkLicense(context) { outcome -> if (cont.isActive) cont.resume(outcome) }
    }

/**
 * Saves the scanned address, then runs the license check. The flag stays true for the whole run.
 * On the root settings page (onSettingsSaved given) the caller's license check runs instead.
 */
internal suspend fun applyManagerQr(
    parsed: ManagerQrParser.Result,
    prefs: SharedPreferences,
    context: Context,
    viewModel: OrdersViewModel,
    navController: NavController,
    qrApplying: MutableState<Boolean>,
    managerIp: MutableState<String>,
    managerPort: MutableState<String>,
    managerDatabaseName: MutableState<String>,
    qrScanError: MutableState<String>,
    onSettingsSaved: (() -> Unit)? = null,
) {
    // Set before the lookup, so the flag is already true while the IO call runs.
    qrApplying.value = true
    try {
        // A null lookup result is stored as empty. If the lookup throws, nothing is written to
        // state or prefs.
        val dbName = withContext(Dispatchers.IO) {
            fetchManagerDbName(parsed)
        }.orEmpty()
        managerIp.value = parsed.managerIp
        managerPort.value = parsed.managerPort
        managerDatabaseName.value = dbName
        // apply() writes to disk in the background, but the in-memory prefs hold the new values at
        // once.
        prefs.edit()
            .putString("manager_ip", parsed.managerIp)
            .putString("manager_port", parsed.managerPort)
            .putString("manager_db_name", dbName)
            .apply()
        RetrofitClient.init(context)
        // With a callback, the license check and navigation are skipped, but finally still clears
        // the flag.
        if (onSettingsSaved != null) return onSettingsSaved()
        // Suspends until the check's callback fires. Ok and AppUpdateRequired both leave the
        // screen, while the other two outcomes stay on it and show an error.
        when (val outcome = awaitLicenseCheck(context, viewModel)) {
            is LicenseCheckOutcome.LicenseBlocked -> qrScanError.value = outcome.message
            is LicenseCheckOutcome.AppUpdateRequired -> navController.popBackStack()
            is LicenseCheckOutcome.Ok -> navController.popBackStack()
            LicenseCheckOutcome.NeedsManagerSettings ->
                qrScanError.value = "Първо въведете IP на Мениджъра."
        }
    } finally {
        // Runs on success, exception, cancellation and the early return.
        qrApplying.value = false
    }
}
