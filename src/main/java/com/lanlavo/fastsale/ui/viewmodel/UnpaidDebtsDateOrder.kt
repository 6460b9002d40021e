package com.lanlavo.fastsale.ui.viewmodel

import java.util.Comparator

/** Breaks ties by document date ascending; rows without a date sort last. */
class UnpaidDebtsDateOrder<T>(private val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = thisThenBy.compare(a, b)
        if (c != 0) return c
        // A missing date becomes "9999-12-31", so under plain string comparison dated rows sort
        // before undated ones.
        val da = (a as UnpaidDebtReportRow).documentDate ?: "9999-12-31"
        val db = (b as UnpaidDebtReportRow).documentDate ?: "9999-12-31"
        return compareValues(da, db)
    }
}
