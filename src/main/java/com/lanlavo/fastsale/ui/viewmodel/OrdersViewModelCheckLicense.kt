/*
 * Checks this device's license against the manager server and reports one LicenseCheckOutcome
 * through onResult, always switching to the main dispatcher before calling it. An explicit offline
 * mode or a usable cached license with an unreachable manager can settle the outcome without a
 * request. Otherwise it posts the device identity and last cached user/object to
 * /api/device/resolve, stores the returned token and device id, then fetches bootstrap to refresh
 * settings, in-memory order state and the app version requirement. The "app_settings" preferences
 * are shared state read and written throughout, and the outer catch picks a fallback outcome from
 * the failure kind.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.device.DeviceIdentity
import com.lanlavo.fastsale.update.AppUpdateGate
import com.lanlavo.fastsale.update.LicenseCheckOutcome
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.fastsale.util.OperationPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun OrdersViewModel.checkLicenseBody(
    context: Context,
    forceOnlineRefresh: Boolean,
    onResult: (LicenseCheckOutcome) -> Unit
) {
            try {
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val explicitOffline = OfflineConnectionMode.isExplicitOffline(context)
                // forceOnlineRefresh overrides explicit offline mode, so a forced check always
                // goes to the network.
                if (explicitOffline && !forceOnlineRefresh) {
                    withContext(Dispatchers.Main) {
                        resolveExplicitOfflineOutcome(onResult, this@checkLicenseBody, context, prefs)
                    }
                    return
                }

                // The cache is used only when all three hold: no forced refresh, a cached license
                // that canUseCachedLicense accepts, and a manager that isManagerReachableQuick
                // cannot reach; a reachable manager is always asked again.
                if (!forceOnlineRefresh && canUseCachedLicense(prefs) && !isManagerReachableQuick(context)) {
                    withContext(Dispatchers.Main) {
                        reportCachedLicenseOutcome(onResult, this@checkLicenseBody, context, prefs)
                    }
                    return
                }

                val ip = prefs.getString("manager_ip", "") ?: ""
                // Port falls back to 18701 when unset; an unset IP stays empty and is put into the
                // URL as is.
                val port = prefs.getString("manager_port", "18701") ?: "18701"
                val androidId = DeviceIdentity.getAndroidId(context)
                val deviceModel = DeviceIdentity.getDeviceModelLabel()
                val cachedDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()

                // A blank Android ID stops the check before any request, because the resolve body
                // is keyed on it.
                if (androidId.isBlank()) {
                    withContext(Dispatchers.Main) {
                        reportMissingAndroidId(onResult)
                    }
                    return
                }

                val url = "http://$ip:$port/api/device/resolve"
                val json = JsonObject().apply {
                    addProperty("android_id", androidId)
                    addProperty("app_name", "FastSale")
                    addProperty("device_name", deviceModel)
                    // The previously issued device id is sent only when one is cached, so a first
                    // registration omits it.
                    if (cachedDeviceId.isNotBlank()) addProperty("manager_device_id", cachedDeviceId)
                    // Последно кеширани потребител, обект и валидност на лиценза
                    val cachedUserId = prefs.getInt("user_id", 0)
                    val cachedObjectId = prefs.getInt("object_id", 0)
                    // Recovery fields go out only for positive ids; 0 is the default when nothing
                    // is cached.
                    if (cachedUserId > 0) {
                        addProperty("recovery_user_id", cachedUserId)
                        addProperty("recovery_user_name", prefs.getString("user_name", "") ?: "")
                    }
                    if (cachedObjectId > 0) {
                        addProperty("recovery_object_id", cachedObjectId)
                        addProperty("recovery_object_name", prefs.getString("object_name", "") ?: "")
                    }
                    prefs.getString("license_valid_until", "")?.let { vu ->
                        if (vu.isNotBlank()) addProperty("recovery_valid_until", vu)
                    }
                }

                val request = Request.Builder()
                    .url(url)
                    .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()

                // execute() is a blocking call made on the caller's dispatcher; any I/O or parse
                // error goes to the outer catch below.
                val client = RetrofitClient.sharedHttpClient()
                val response = client.newCall(request).execute()
                val bodyString = response.body?.string() ?: ""
                val resolveJson = Gson().fromJson(bodyString, JsonObject::class.java)
                // Only an explicit true counts as valid; a missing body, field or false value all
                // take the rejection path.
                val isValid = resolveJson?.get("valid")?.asBoolean == true
                val registeredDeviceId = resolveJson?.get("device_id")?.asString?.trim().orEmpty()
                val deviceToken = resolveJson?.get("device_token")?.asString ?: ""

                if (!isValid) {
                    // The fallback text is used when the server gives no message.
                    val msg = resolveJson?.get("message")?.asString ?: "Невалиден лиценз"
                    // Отказаният лиценз не остава кеширан за офлайн работа.
                    prefs.edit().remove("license_last_online_ok_ms").apply()
                    // If either value is present both are written, so a blank token or id
                    // overwrites the cached one.
                    if (deviceToken.isNotBlank() || registeredDeviceId.isNotBlank()) {
                        prefs.edit()
                            .putString("device_token", deviceToken)
                            .putString("manager_device_id", registeredDeviceId)
                            .apply()
                    }
                    withContext(Dispatchers.Main) {
                        reportBlockedMessage(onResult, msg)
                    }
                    return
                }
                // A valid answer without both token and device id is not accepted, and nothing is
                // stored in that case.
                if (deviceToken.isBlank() || registeredDeviceId.isBlank()) {
                    withContext(Dispatchers.Main) {
                        reportManagerIssuedLicenseMissing(onResult)
                    }
                    return
                }

                prefs.edit()
                    .putString("device_token", deviceToken)
                    .putString("manager_device_id", registeredDeviceId)
                    .apply()

                // Fallbacks when resolve omits fields: user 1, object -1, empty names and expiry;
                // these are what get stored whenever bootstrap cannot supply config.
                val reUserId = resolveJson?.get("user_id")?.asInt ?: 1
                val reUserName = resolveJson?.get("user_name")?.asString ?: ""
                val reObjectId = resolveJson?.get("object_id")?.asInt ?: -1
                val reObjectName = resolveJson?.get("object_name")?.asString ?: ""
                val reLicValidUntil = resolveJson?.get("valid_until")?.asString ?: ""

                // Bootstrap да се извика само след resolve с валиден device_token — не преди resolve.
                try {
                    // Runs only after the token and device id are saved, as the existing comment
                    // requires.
                    val bootstrapResponse = getApi().getBootstrap(registeredDeviceId)
                    val bootstrap = bootstrapResponse.body()
                    // A non-2xx reply, empty body or invalid flag keeps the resolve data and still
                    // counts as a successful license check below.
                    if (!bootstrapResponse.isSuccessful || bootstrap == null || !bootstrap.valid) {
                        prefs.edit()
                            .putInt("user_id", reUserId)
                            .putString("user_name", reUserName)
                            .putInt("object_id", reObjectId)
                            .putString("object_name", reObjectName)
                            .putString("license_valid_until", reLicValidUntil)
                            .apply()
                    } else {
                        bootstrap.registration?.let { reg ->
                            val regJson = Gson().toJson(reg)
                            prefs.edit().putString("registration_json", regJson).apply()
                            // The registration JSON is written both to app_settings and to
                            // AppUserPreferences.
                            AppUserPreferences.putString(context, "registration_json", regJson)
                        }
                        bootstrap.config?.let { cfg ->
                            val effectiveObjectId = if (cfg.lockUsersByObject) {
                                if (cfg.allowedObjectIds.isNotEmpty()) {
                                    if (cfg.allowedObjectIds.contains(cfg.objectId)) cfg.objectId
                                    else cfg.allowedObjectIds.first()
                                } else cfg.objectId
                            } else cfg.objectId
                            val managerIp = prefs.getString("manager_ip", "")
                            val managerPort = prefs.getString("manager_port", "18701")
                            // Built without a scheme, unlike the resolve URL.
                            val baseUrl = "$managerIp:$managerPort"
                            // Called before the prefs write below, so at that moment prefs still
                            // hold the previous user and object ids.
                            checkAndInvalidateCache(context, bootstrap.dataGeneration, effectiveObjectId, baseUrl, cfg.userId)
                            prefs.edit()
                                .putInt("user_id", cfg.userId)
                                .putString("user_name", cfg.userName)
                                .putInt("object_id", effectiveObjectId)
                                .putString("object_name", cfg.objectName)
                                .putString("license_valid_until", reLicValidUntil)
                                .putBoolean("vat_included", cfg.vatIncluded)
                                .putInt("work_mode", cfg.workMode)
                                .putFloat("max_discount_percent", cfg.maxDiscountPercent.toFloat().coerceIn(0f, 100f))
                                .putBoolean("lock_users_by_object", cfg.lockUsersByObject)
                                .putBoolean("number_documents_by_object", cfg.numberDocumentsByObject)
                                .putString("allowed_object_ids", cfg.allowedObjectIds.joinToString(","))
                                .putBoolean("allow_price_rules", cfg.allowPriceRules)
                                .putBoolean("allow_edit_sale_price", cfg.allowEditSalePrice)
                                .putBoolean("show_available_quantities", cfg.showAvailableQuantities)
                                .putBoolean("show_cost_prices", cfg.showCostPrices)
                                .putBoolean("allow_negative_store", cfg.allowNegativeStore)
                                .apply()
                            // Blocked controls are written to the same prefs after the main edit,
                            // then listeners are notified of the security change.
                            OperationPermissions.storeBlockedControls(prefs, cfg.blockedControls)
                            notifyUserSecurityChanged()

                            // The in-memory order state is refreshed from the same config so the
                            // open order reflects it without rereading prefs; the user level is
                            // reset to 0.
                            _newOrderState.value = _newOrderState.value.copy(
                                currentUserId = cfg.userId,
                                currentUserLevel = 0,
                                allowPriceRules = cfg.allowPriceRules,
                                allowEditSalePrice = cfg.allowEditSalePrice,
                                showAvailableQuantities = cfg.showAvailableQuantities,
                                showCostPrices = cfg.showCostPrices,
                                maxDiscountPercent = cfg.maxDiscountPercent.coerceIn(0.0, 100.0),
                                vatIncluded = cfg.vatIncluded,
                                workMode = cfg.workMode,
                                allowNegativeStore = cfg.allowNegativeStore
                            )
                        } ?: run {
                            prefs.edit()
                                .putInt("user_id", reUserId)
                                .putString("user_name", reUserName)
                                .putInt("object_id", reObjectId)
                                .putString("object_name", reObjectName)
                                .putString("license_valid_until", reLicValidUntil)
                                .apply()
                        }

                        val mobileApp = bootstrap.mobileApp
                        val appVersionCode = 55
                        val appVersionLabel = "1.30 ($appVersionCode)"
                        // Any mismatch in either direction triggers the gate, but only when the
                        // manager sets a positive required code. With a required code of 56, 55 <
                        // 56 gives the "newer version required" text; with 50 it gives the "app is
                        // newer" text.
                        if (mobileApp != null && mobileApp.requiredVersionCode > 0 &&
                            appVersionCode != mobileApp.requiredVersionCode
                        ) {
                            val requiredVc = mobileApp.requiredVersionCode
                            AppUpdateGate.storeRequirement(prefs, requiredVc, mobileApp.requiredVersionName)
                            val reqName = mobileApp.requiredVersionName.takeIf { it.isNotBlank() } ?: "версия"
                            val label = "$reqName (код $requiredVc)"
                            val dialogMessage = if (appVersionCode < requiredVc) {
                                "Мениджърът изисква по-нова версия на FastSale: $label. " +
                                    "Текуща инсталация: $appVersionLabel. " +
                                    "Изтеглете и инсталирайте актуализацията за изравняване на версиите. " +
                                    "Започнатата продажба остава като чернова."
                            } else {
                                "FastSale е с по-нова версия от тази в Мениджъра. " +
                                    "Мениджърът е на $label, а приложението е $appVersionLabel. " +
                                    "Препоръчително е изравняване към версията от Мениджъра за съвместимост."
                            }
                            withContext(Dispatchers.Main) {
                                notifyAppUpdateRequired(onResult, dialogMessage, mobileApp)
                            }
                            // Returning here skips the license timestamp and
                            // checkAppVersionLicense, so a version mismatch does not refresh the
                            // offline-cache time.
                            return
                        }
                        // Reached when no requirement is set or the codes match, so any earlier
                        // stored requirement is dropped.
                        AppUpdateGate.clearRequirement(prefs)
                    }
                } catch (_: Exception) {
                    // При грешка в bootstrap се запазват данните от resolve
                    prefs.edit()
                        .putInt("user_id", reUserId)
                        .putString("user_name", reUserName)
                        .putInt("object_id", reObjectId)
                        .putString("object_name", reObjectName)
                        .putString("license_valid_until", reLicValidUntil)
                        .apply()
                }

                // Recorded only after a valid resolve with token and device id, including when
                // bootstrap failed, and never after a rejection, which removes it.
                prefs.edit().putLong("license_last_online_ok_ms", System.currentTimeMillis()).apply()
                withContext(Dispatchers.Main) {
                    checkAppVersionLicense(context, onResult)
                }
            } catch (e: Exception) {
                // Prefs and offline mode are read again because the try block's values are out of
                // scope here; offline mode may also have changed meanwhile.
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val explicitOffline = OfflineConnectionMode.isExplicitOffline(context)
                // Fallback order: a forced check always reports the failure; then explicit offline
                // mode; then a connectivity failure with an acceptable cached license; anything
                // else is reported as an exception.
                if (forceOnlineRefresh) {
                    withContext(Dispatchers.Main) {
                        reportCheckFailure(onResult, e)
                    }
                } else if (explicitOffline) {
                    withContext(Dispatchers.Main) {
                        resolveExplicitOfflineOutcomeRetry(onResult, this@checkLicenseBody, context, prefs)
                    }
                } else if (isLicenseConnectivityFailure(e) && canUseCachedLicense(prefs)) {
                    withContext(Dispatchers.Main) {
                        reportCachedLicenseOutcomeRetry(onResult, this@checkLicenseBody, context, prefs)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        reportCheckException(onResult, e)
                    }
                }
            }
}
