/*
 * Uses the given comparator first and, only on a tie, orders by documentNumber descending; both
 * elements must be SaleDocumentMetaDTO or the cast throws ClassCastException.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO

import java.util.Comparator

class ServerLocalNumberDescending<T>(private val thisThenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = thisThenByDescending.compare(a, b)
        if (c != 0) return c
        return compareValues((b as SaleDocumentMetaDTO).documentNumber, (a as SaleDocumentMetaDTO).documentNumber)
    }
}
