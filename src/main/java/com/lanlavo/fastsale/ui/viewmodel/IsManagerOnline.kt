/*
 * Reports the manager as offline when forced; otherwise returns the cached reachability result.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

private suspend fun OrdersViewModel.isManagerOnline(context: Context, forceOffline: Boolean): Boolean {
    if (forceOffline) return false
    return isManagerReachableCached(context)
}
