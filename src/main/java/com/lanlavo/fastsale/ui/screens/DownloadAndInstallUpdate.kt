/*
 * Downloads an update APK to the cache and starts its installation, reporting through caller-owned
 * MutableState holders: downloadBusy covers only the download, downloadErr is cleared first and
 * set on either failure, and the update dialog closes only after startInstall succeeds.
 */
package com.lanlavo.fastsale.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.offline.OfflineSyncUpdatePrefs
import com.lanlavo.fastsale.update.MobileAppUpdateInstaller

private suspend fun downloadAndInstallUpdate(
    act: Activity,
    downloadBusy: MutableState<Boolean>,
    downloadErr: MutableState<String?>,
    context: Context,
    offerFullSyncAfterUpdate: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>,
) {
    downloadBusy.value = true
    downloadErr.value = null
    val result = MobileAppUpdateInstaller.downloadApkToCache(act)
    downloadBusy.value = false
    val file = result.getOrElse { e ->
        downloadErr.value = e.message ?: "Грешка при теглене"
        return
    }
    // The flag is stored before startInstall runs, so it is kept even when the install then fails
    // to start.
    if (offerFullSyncAfterUpdate.value) {
        OfflineSyncUpdatePrefs.markOfferFullSyncAfterUpdate(context)
    }
    if (!MobileAppUpdateInstaller.startInstall(act, file)) {
        downloadErr.value =
            "Разрешете инсталиране от неизвестни източници за FastSale."
        return
    }
    showUpdateDialog.value = false
}
