/*
 * Returns the partners held in the offline master-data cache for this context, dropping every
 * entry whose deleted flag is set.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.PartnerDTO

internal fun loadActivePartners(context: Context): List<PartnerDTO> =
    OfflineMasterDataCache.readPartners(context).filter { !it.deleted }
