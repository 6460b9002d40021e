/*
 * Orders SaleDocumentMetaDTO elements by userRealTime descending as strings; a null time counts as
 * empty, so it sorts after any non-empty time.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO

import java.util.Comparator

class ServerLocalRealTimeDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as SaleDocumentMetaDTO).userRealTime ?: "", (a as SaleDocumentMetaDTO).userRealTime ?: "")
}
