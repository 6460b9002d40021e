/*
 * Finds the partner with this id for settlement, returning the offline-cache copy at once when it
 * has a bulstat or taxNo. Otherwise it searches the API's partner list and passes any match with
 * either identifier to rememberCreatedPartnerInOfflineCache.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.PartnerDTO
import kotlin.coroutines.cancellation.CancellationException

/** Пълен партньор (bulstat/taxNo), ако API или кеш го позволяват. */
suspend fun OrdersViewModel.resolvePartnerForSettlement(ctx: Context, partnerId: Int): PartnerDTO? {
    val cached = OfflineMasterDataCache.readPartners(ctx).firstOrNull { it.id == partnerId }
    if (cached != null && (!cached.bulstat.isNullOrBlank() || !cached.taxNo.isNullOrBlank())) return cached
    // Any request failure other than cancellation becomes null, so the fallbacks below still apply.
    val fromApi = runCatching { api.getPartners(limit = 50000).body()?.firstOrNull { it.id == partnerId } }
        .onSuccess { p ->
            if (p != null && (!p.bulstat.isNullOrBlank() || !p.taxNo.isNullOrBlank())) {
                rememberCreatedPartnerInOfflineCache(ctx, p)
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    // An API match wins even without bulstat or taxNo; next comes a cached entry lacking both,
    // then the order's selected partner only if its id matches.
    return when {
        fromApi != null -> fromApi
        cached != null -> cached
        _newOrderState.value.selectedPartner?.id == partnerId -> _newOrderState.value.selectedPartner
        else -> null
    }
}
