/*
 * Starts every master-data fetch for the orders screen as a child of the caller's scope, then
 * waits for each result and bundles them into one ParallelMasterFetch.
 */
package com.lanlavo.fastsale.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Launches the top-level master-data fetches in parallel and awaits all of them.
 * `partners` and `partnerGroups` are skipped (null) when [skipPartners] is true.
 * `storeDef` is null when [storeFetchObjectId] <= 0.
 */
internal suspend fun CoroutineScope.fetchParallelMasterData(
    model: OrdersViewModel,
    skipPartners: Boolean,
    storeFetchObjectId: Int
): OrdersViewModel.ParallelMasterFetch {
    // Every async starts here before any await below, so the fetches run at the same time;
    // awaiting inside each launch would run them one after another.
    val itemsDef      = async { fetchItems(model) }
    val itemGroupsDef = async { fetchItemGroups(model) }
    val partnersDef   = if (!skipPartners) async { fetchPartners(model) } else null
    val pgDef         = if (!skipPartners) async { model.fetchPartnerGroups() } else null
    val locsDef       = async { model.fetchLocations() }
    val locGroupsDef  = async { fetchLocationGroups(model) }
    val userGroupsDef = async { model.fetchUserGroups() }
    val usersDef      = async { model.fetchUsers() }
    // A store id of zero or less starts no fetch, leaving store null.
    val storeDef      = if (storeFetchObjectId > 0) async { fetchStore(model, storeFetchObjectId) } else null
    val canCreateDef  = async { fetchCanCreatePartner(model) }

    // Total wait is roughly the slowest fetch, whatever the order; await rethrows a failed fetch's
    // exception.
    val items       = itemsDef.await()
    val itemGroups  = itemGroupsDef.await()
    val partners    = partnersDef?.await()
    val partnerGroups = pgDef?.await()
    val locations   = locsDef.await()
    val locGroups   = locGroupsDef.await()
    val userGroups  = userGroupsDef.await()
    val users       = usersDef.await()
    val store       = storeDef?.await()
    val canCreate   = canCreateDef.await()

    // Arguments are positional, so their order must match the constructor's parameter order.
    return OrdersViewModel.ParallelMasterFetch(
        items, itemGroups, partners, partnerGroups, locations,
        locGroups, userGroups, users, store, canCreate
    )
}
