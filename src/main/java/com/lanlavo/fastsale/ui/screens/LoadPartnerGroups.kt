package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

/**
 * Returns the cached groups as they are. Unlike partners, deleted entries are not filtered.
 */
private suspend fun loadPartnerGroups(ctx: Context): List<PartnersGroupDTO> =
    OfflineMasterDataCache.readPartnerGroups(ctx)
