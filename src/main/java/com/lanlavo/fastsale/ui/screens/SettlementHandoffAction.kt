/*
 * Handles a tap on a document's settlement action. Reprint-only rows are skipped. A snackbar is
 * shown when the document has no partner, and documents with nothing open are ignored. Otherwise
 * the action arms a pending settlement on the view model and then navigates to the settlements
 * screen.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.PendingSettlementAfterSale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettlementHandoffAction(
    private val reprintOnly: Boolean,
    private val doc: SaleDocumentMetaDTO,
    private val scope: CoroutineScope,
    private val viewModel: OrdersViewModel,
    private val navController: NavController,
    private val reportKind: OrdersViewModel.ReportsLoadKind,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
        override fun invoke() {
            if (reprintOnly) {
                return
            }
            val partnerId = doc.partnerId
            // Non-positive partner IDs count as missing. The message names a supplier for
            // deliveries reports and a client for any other kind.
            if (partnerId <= 0) {
                scope.launch {
                    val msg = if (reportKind == OrdersViewModel.ReportsLoadKind.DELIVERIES) {
                        "Липсва доставчик за плащане."
                    } else {
                        "Липсва клиент за плащане."
                    }
                    snackbarHostState.showSnackbar(msg)
                }
                return
            }
            val openAmount = doc.openAmount
            // Nothing left to settle on this document
            if (openAmount <= 0.01) {
                return
            }
            val amountText =
                String.format("%.2f", openAmount)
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
