/*
 * Derives a device identifier from the Android ID and records it in the app_settings preferences.
 * getAndroidId reads Settings.Secure, trims and lowercases the value, and returns an empty string
 * for a blank value or for the known shared fallback. getOrCreateInstallId and getOrCreateDeviceId
 * both return that same value, storing it under install_id and device_id only when it is
 * non-blank; getDeviceModelLabel builds a display name from Build.
 */
package com.lanlavo.fastsale.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale

private const val PREFS_NAME = "app_settings"

private const val KEY_DEVICE_ID = "device_id"

private const val KEY_INSTALL_ID = "install_id"

/**
 * Устройство-специфичен ID: Android ID (Settings.Secure).
 */
object DeviceIdentity {

    /** Фабричен fallback на Android ID — не е уникален между телефони. */
    private const val ANDROID_ID_KNOWN_FALLBACK = "9774d56d682e549c"

    /** Стабилен ключ на устройството (lowercase); празен, ако липсва. */
    fun getAndroidId(context: Context): String {
        // runCatching turns any exception from the settings lookup into an empty result instead of
        // a crash.
        return runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
            .getOrNull()
            ?.trim()
            .orEmpty()
            .let { resolved ->
                when {
                    resolved.isBlank() -> ""
                    resolved.equals(ANDROID_ID_KNOWN_FALLBACK, ignoreCase = true) -> ""
                    else -> resolved.lowercase(Locale.US)
                }
            }
    }

    /**
     * Запазва install_id + device_id в настройките.
     * Без случайна UUID — винаги Android ID.
     */
    fun getOrCreateInstallId(context: Context): String {
        val androidId = getAndroidId(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An empty Android ID leaves earlier saved install_id and device_id values untouched, yet
        // this still returns empty.
        if (androidId.isNotBlank()) {
            prefs.edit()
                .putString(KEY_INSTALL_ID, androidId)
                .putString(KEY_DEVICE_ID, androidId)
                .apply()
        }
        return androidId
    }

    fun getOrCreateDeviceId(context: Context): String = getOrCreateInstallId(context)

    /** Етикет на устройството (производител + модел). */
    fun getDeviceModelLabel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return when {
            manufacturer.isEmpty() && model.isEmpty() -> "Android устройство"
            // Avoids repeating the maker when the model already starts with it: manufacturer Acme
            // with model Acme 5 gives Acme 5, while Acme with model X1 gives Acme X1.
            model.startsWith(manufacturer, ignoreCase = true) -> model
            manufacturer.isEmpty() -> model
            model.isEmpty() -> manufacturer
            else -> "$manufacturer $model"
        }
    }
}
