/*
 * Renders one sale document row of a report list. It casts the item at the given index and derives
 * the credit-note flag and the optional label from the report kind. It then passes a summary card
 * two click actions. The detail and settlement actions are each wrapped in their own object and
 * kept across recompositions through remember.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Lazy-list row for one document of a report; a tap on the settlement action goes through
 * SettlementHandoffAction.
 */
internal class SaleDocumentItemContent(
    private val items: List<Any?>,
    private val reprintOnly: Boolean,
    private val reportKind: OrdersViewModel.ReportsLoadKind,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val viewModel: OrdersViewModel,
    private val snackbarHostState: SnackbarHostState,
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(
            itemScope: LazyItemScope,
            index: Int,
        ) {
            // Every item must be a SaleDocumentMetaDTO; any other value throws ClassCastException
            // here.
            val doc = items[index] as SaleDocumentMetaDTO
            val docNum = doc.documentNumber
            val isCreditNote =
                reportKind == OrdersViewModel.ReportsLoadKind.CREDIT_NOTE
            val kindLabel =
                when (reportKind) {
                    // Only reclamation reports get a label; every other report kind passes null.
                    OrdersViewModel.ReportsLoadKind.RECLAMATION -> "Рекламация"
                    else -> null
                }
            val onNavigateToDetail =
                remember(navController, doc) { NavigateToOrderDetailAction(navController, doc) }
            // A new action is built only when one of the listed keys changes; otherwise the
            // remembered instance is reused.
            val onSettlementHandoff =
                remember(reprintOnly, doc, scope, reportKind, viewModel, navController) {
                    SettlementHandoffAction(reprintOnly, doc, scope, viewModel, navController, reportKind, snackbarHostState)
                }
            SaleSummaryCard(
                title = docNum,
                doc = doc,
                reprintOnly = reprintOnly,
                isCreditNote = isCreditNote,
                kindLabel = kindLabel,
                onNavigateToDetail = onNavigateToDetail,
                onSettlementHandoff = onSettlementHandoff,
            )
        }
    }
