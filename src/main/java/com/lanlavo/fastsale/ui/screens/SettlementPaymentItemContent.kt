/*
 * Draws the lazy-list row at an index as a settlement payment card, reading the direction filter
 * during composition so that a filter change recomposes it.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.model.SettlementPaymentReportDTO

internal class SettlementPaymentItemContent(
    private val items: List<Any>,
    private val directionFilter: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a SettlementPaymentReportDTO and the index must be within the
        // items, or this throws.
        val item = items[index] as SettlementPaymentReportDTO
        SettlementPaymentCard(item, directionFilter.value)
    }
}
