/*
 * Renders one stock report row in a lazy list, followed by a faint divider. The expanded,
 * loaded-lots and loading state lives in MutableState holders shared by every row, keyed by
 * goodId. A tap toggles the row's goodId in the expanded set. On the first expansion it also loads
 * that good's lots in a coroutine, and marks the goodId as loading until the lots are stored.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavo.fastsale.data.model.StockReportRowDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The three MutableState holders are read and replaced as whole sets or maps, so each change
 * assigns a new value and triggers recomposition.
 */
class StockReportItemContent(
    private val items: List<Any?>,
    private val lotsSupported: Boolean,
    private val coroutineScope: CoroutineScope,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val expandedGoodIds: MutableState<Set<Int>>,
    private val lotsByGoodId: MutableState<Map<Int, List<StoreDTO>>>,
    private val lotsLoading: MutableState<Set<Int>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Each item at the index must be a StockReportRowDTO, or the cast throws.
        val row = items[index] as StockReportRowDTO
        // Expands or collapses the row and loads its lots the first time it is expanded.
        val onToggle: () -> Unit = remember(lotsSupported, row, coroutineScope, viewModel, context) {
            {
                if (lotsSupported) {
                    // The state holders are not remember keys, so the lambda reads their current
                    // values on each tap.
                    val wasExpanded = expandedGoodIds.value.contains(row.goodId)
                    expandedGoodIds.value = if (!wasExpanded) {
                        expandedGoodIds.value + row.goodId
                    } else {
                        expandedGoodIds.value - row.goodId
                    }
                    // Lots are fetched only on expansion when no entry exists yet. Collapsing
                    // keeps them, so tapping good 7 to open, close and open fetches once.
                    if (!wasExpanded && lotsByGoodId.value[row.goodId] == null) {
                        lotsLoading.value = lotsLoading.value + row.goodId
                        coroutineScope.launch {
                            // A cached result is used first, and fetchStockLots runs only when the
                            // cache returns null.
                            val lots = viewModel.cachedStockLots(row.goodId)
                                ?: viewModel.fetchStockLots(context, row.goodId)
                            lotsByGoodId.value = lotsByGoodId.value + (row.goodId to lots)
                            // The goodId leaves the loading set only after its lots are stored, so
                            // the row never shows as not loading while its lots are still missing.
                            lotsLoading.value = lotsLoading.value - row.goodId
                        }
                    }
                }
            }
        }
        // The lots argument stays null until the lots are loaded.
        StockTableRow(
            row,
            lotsSupported,
            expandedGoodIds.value.contains(row.goodId),
            lotsByGoodId.value.get(row.goodId),
            lotsLoading.value.contains(row.goodId),
            onToggle,
        )
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )
    }
}
