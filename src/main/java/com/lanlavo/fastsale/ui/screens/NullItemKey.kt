package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.local.offline.OfflineSyncErrorItem

/** Default per-item content type for the error list: none. */
private object NullItemKey : (OfflineSyncErrorItem) -> Any? {
    /**
     * Returns null for every item, so no row gets a distinct value.
     */
    override fun invoke(p1: OfflineSyncErrorItem): Any? = null
}
