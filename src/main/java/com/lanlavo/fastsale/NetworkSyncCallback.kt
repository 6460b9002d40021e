/*
 * Starts an immediate sync and a quiet master-data refresh when a network appears, but only if it
 * reports internet capability and the user has not chosen offline mode.
 */
package com.lanlavo.fastsale

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import com.lanlavo.fastsale.sync.SyncScheduler
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.OfflineConnectionMode

internal class NetworkSyncCallback(
    private val cm: ConnectivityManager,
    private val activity: MainActivity,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val caps = cm.getNetworkCapabilities(network)
        if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            !OfflineConnectionMode.isExplicitOffline(activity)
        ) {
            SyncScheduler.triggerImmediate(activity)
            // Resolves the activity-scoped view model, so the refresh runs on the instance the
            // screen already uses.
            ViewModelProvider(activity)[OrdersViewModel::class.java]
                .requestSilentMasterRefreshIfIdle(activity)
        }
    }
}
