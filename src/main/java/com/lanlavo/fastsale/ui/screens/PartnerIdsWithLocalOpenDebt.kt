/*
 * Moves the repository's local open-debt partner query for one object onto the IO dispatcher and
 * returns its set unchanged.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun partnerIdsWithLocalOpenDebt(context: Context, objectId: Int): Set<Int> =
    withContext(Dispatchers.IO) {
        OfflineRepository.get(context).partnerIdsWithLocalOpenDebt(objectId)
    }
