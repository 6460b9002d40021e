/*
 * Reads partners from the offline master-data cache for the given context and keeps only those
 * whose deleted flag is false.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.PartnerDTO

internal fun loadActivePartnersAgain(context: Context): List<PartnerDTO> =
    OfflineMasterDataCache.readPartners(context).filter { !it.deleted }
