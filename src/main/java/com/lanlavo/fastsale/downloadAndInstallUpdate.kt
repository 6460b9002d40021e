/*
 * Downloads the update APK to the cache and hands it to the installer, with progress shown through
 * downloadBusy and errors through downloadErr.
 */
package com.lanlavo.fastsale

import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.update.MobileAppUpdateInstaller

internal suspend fun downloadAndInstallUpdate(
    activity: MainActivity,
    downloadBusy: MutableState<Boolean>,
    downloadErr: MutableState<String?>,
) {
    downloadBusy.value = true
    downloadErr.value = null
    val result = MobileAppUpdateInstaller.downloadApkToCache(activity)
    // Cleared before the result is inspected, so the busy flag drops on both success and failure.
    downloadBusy.value = false
    result
        .onSuccess { file ->
            if (!MobileAppUpdateInstaller.startInstall(activity, file)) {
                downloadErr.value =
                    "Разрешете инсталиране от неизвестни източници за FastSale (настройки на Android)."
            }
        }
        .onFailure { downloadErr.value = it.message ?: "Грешка при тегленето" }
}
