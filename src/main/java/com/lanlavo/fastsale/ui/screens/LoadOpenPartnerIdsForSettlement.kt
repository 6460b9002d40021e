/*
 * Runs the offline repository's open-partner lookup for one object on the IO dispatcher, so
 * callers suspend instead of blocking.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadOpenPartnerIdsForSettlement(context: Context, objectId: Int): Set<Int> =
    withContext(Dispatchers.IO) {
        OfflineRepository.get(context).loadOpenPartnerIdsForSettlement(objectId)
    }
