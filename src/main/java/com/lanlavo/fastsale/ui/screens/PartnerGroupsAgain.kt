/*
 * Reads partner groups from the offline master-data cache for the given context and returns that
 * list unchanged.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

internal fun loadPartnerGroupsAgain(context: Context): List<PartnersGroupDTO> =
    OfflineMasterDataCache.readPartnerGroups(context)
