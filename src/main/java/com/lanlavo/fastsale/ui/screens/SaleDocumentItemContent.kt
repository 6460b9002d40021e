package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.PendingSettlementAfterSale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lazy-list row for one sale document. It repeats the settlement handoff rules of
 * SettlementHandoffAction, so changes must be made in both places.
 */
private class SaleDocumentItemContent(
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
            // Every element of items must be a SaleDocumentMetaDTO, or this cast throws
            // ClassCastException.
            val doc = items[index] as SaleDocumentMetaDTO
            val docNum = doc.documentNumber
            val isCreditNote =
                reportKind == OrdersViewModel.ReportsLoadKind.CREDIT_NOTE
            // Only reclamations get a label; every other report kind passes null.
            val kindLabel =
                when (reportKind) {
                    OrdersViewModel.ReportsLoadKind.RECLAMATION -> "Рекламация"
                    else -> null
                }
            // Remembered per navController and doc, so the card keeps the same lambda across
            // recompositions.
            val onNavigateToDetail =
                remember(navController, doc) {
                    {
                        navController.navigate("order_detail/${doc.documentNumber}")
                    }
                }
            // This is rebuilt only when the listed keys change. snackbarHostState is not a key, so
            // the instance captured first is kept.
            val onSettlementHandoff =
                remember(reprintOnly, doc, scope, reportKind, viewModel, navController) {
                    handoff@{
                        // Reprint-only mode never opens a settlement.
                        if (reprintOnly) {
                            return@handoff
                        }
                        val partnerId = doc.partnerId
                        // There is no partner to pay against, so a warning is shown. It is
                        // launched because showSnackbar suspends.
                        if (partnerId <= 0) {
                            scope.launch {
                                val msg =
                                    if (reportKind == OrdersViewModel.ReportsLoadKind
                                            .DELIVERIES
                                    ) {
                                        "Липсва доставчик за плащане."
                                    } else {
                                        "Липсва клиент за плащане."
                                    }
                                snackbarHostState.showSnackbar(msg)
                            }
                            return@handoff
                        }
                        // A remainder of one cent or less counts as settled.
                        val openAmount = doc.openAmount
                        // Nothing left to settle on this document
                        if (openAmount <= 0.01) {
                            return@handoff
                        }
                        // This uses the default locale, so 12.5 may become "12,50".
                        val amountText =
                            String.format("%.2f", openAmount)
                        // The handoff must be armed before navigating, so it is pending when the
                        // settlements route opens.
                        viewModel.armSettlementAfterSaleHandoff(
                            PendingSettlementAfterSale(
                                partnerId = partnerId,
                                documentNumber = doc.documentNumber,
                                amountText = amountText,
                                operationType = doc.operationType,
                                returnToOrdersAfter = true,
                            ),
                        )
                        navController.navigate("settlements")
                    }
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
