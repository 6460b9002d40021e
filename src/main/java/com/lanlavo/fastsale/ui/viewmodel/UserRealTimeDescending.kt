/*
 * Sorts storno sale picks by their userRealTime text, newest first, comparing by string order; a
 * null time counts as empty and sorts last.
 */
package com.lanlavo.fastsale.ui.viewmodel

import kotlin.comparisons.compareValues

internal class UserRealTimeDescending : Comparator<StornoCreditSalePickUi> {
    override fun compare(a: StornoCreditSalePickUi, b: StornoCreditSalePickUi): Int =
        compareValues(b.userRealTime ?: "", a.userRealTime ?: "")
}
