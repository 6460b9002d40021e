package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.PartnerDTO

/**
 * Drops deleted partners and keeps the cached order. An empty cache gives an empty list.
 */
private suspend fun loadActivePartners(ctx: Context): List<PartnerDTO> =
    OfflineMasterDataCache.readPartners(ctx).filter { !it.deleted }
