/*
 * Returns partner groups from the offline master-data cache for the given context, with no
 * filtering or reordering applied here.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

internal fun loadPartnerGroups(context: Context): List<PartnersGroupDTO> =
    OfflineMasterDataCache.readPartnerGroups(context)
