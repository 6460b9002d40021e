/*
 * Completes invoice issuing from an order's detail view. It announces the invoice number, resolves
 * print metadata for the sale document, prints the invoice for the current operation alone,
 * refreshes the sales list and returns to the report screen matching rt.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

internal suspend fun issueInvoiceFromDetail(
    snackHost: SnackbarHostState,
    inv: String,
    cur: OperationDTO,
    vm: OrdersViewModel,
    ctx: Context,
    saleDocNumber: Int,
    rt: OrdersViewModel.ReportsLoadKind,
    navController: NavController,
    saleMetaForPrint: MutableState<SaleDocumentMetaDTO?>
) {
    // showSnackbar suspends until the snackbar is dismissed, so the fetch, print and navigation
    // below wait for it.
    snackHost.showSnackbar("Издадена фактура № $inv")
    val operationType = cur.operationType
    val filter = vm.lastReportsTimeFilterForOperation(operationType)
    // Without fetched meta, fall back to a minimal invoice record for printing.
    saleMetaForPrint.value = vm.fetchSaleDocumentMeta(ctx, saleDocNumber, filter, OrdersViewModel.ReportsLoadKind.SALES)
        ?: SaleDocumentMetaDTO(
            documentNumber = saleDocNumber,
            isInvoice = true,
            invoiceNumber = inv,
            operationType = operationType
        )
    // The metadata is read back after assignment, so it holds either the fetched value or the
    // fallback and is non-null here.
    printIssuedInvoice(ctx, vm, snackHost, inv, saleDocNumber, listOf(cur), saleMetaForPrint.value)
    vm.loadOrders(ctx, vm.lastSaleReportsFilter(), OrdersViewModel.ReportsLoadKind.SALES, true)
    // With inclusive = false the report destination stays on the stack and only screens above it
    // are removed.
    navController.popBackStack(reportRouteForReportsLoadKind(rt), inclusive = false)
}
