/*
 * Chains onto a given comparator and checks document numbers only when that comparator reports
 * equality; elements that are not UnpaidDebtReportRow make the cast throw.
 */
package com.lanlavo.fastsale.ui.viewmodel

import java.util.Comparator

/** Breaks ties by document number ascending. */
class UnpaidDebtsNumberOrder<T>(private val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = thisThenBy.compare(a, b)
        if (c != 0) return c
        return compareValues((a as UnpaidDebtReportRow).documentNumber, (b as UnpaidDebtReportRow).documentNumber)
    }
}
