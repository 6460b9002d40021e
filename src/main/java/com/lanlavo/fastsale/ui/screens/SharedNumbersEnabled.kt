/*
 * Reports whether shared numbering is on by inverting numberByObject, which comes from the server
 * counters when possible and otherwise from the offline cache.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.network.RetrofitClient

internal suspend fun sharedNumbersEnabled(userPrefs: SharedPreferences, context: Context): Boolean {
    val objectId = userPrefs.getInt("object_id", -1)
    val userId = userPrefs.getInt("user_id", 1).coerceAtLeast(1)
    // An error, a missing object id or a reply that is not ok all give null, which sends the
    // lookup to the cache.
    val numberByObject = runCatching {
        if (objectId <= 0) {
            null
        } else {
            val response = RetrofitClient.apiService.getOfflineAcctCounters(objectId, userId)
            response.body()?.takeIf { response.isSuccessful && it.ok }?.numberByObject
        }
    }.getOrNull()
    val effective = numberByObject ?: OfflineMasterDataCache.readNumberByObject(context)
    return !effective
}
