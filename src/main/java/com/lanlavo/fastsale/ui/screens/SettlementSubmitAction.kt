/*
 * Wraps a submit step as a no-argument function. The constructor captures a coroutine scope, view
 * model, navigation controller, context, a fixed message and total, and many form state holders.
 * Each invoke passes them all, in order, to submitSettlement. Because the holders are shared
 * objects, the callee sees their contents at the moment of the call rather than when this action
 * was created.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.SaleOrderItemDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The offline message and total amount are copied in as plain values, so a total that changes
 * after construction is reflected only once a new action is built. Every other form field,
 * including the partner list, is a mutable holder shared with the caller.
 */
internal class SettlementSubmitAction(
    private val `$scope`: CoroutineScope,
    private val `$partnersState`: MutableState<List<PartnerDTO>>,
    private val `$snackbarHostState`: SnackbarHostState,
    private val `$offlineMessage`: String,
    private val `$totalAmount`: Double,
    private val `$ordersViewModel`: OrdersViewModel,
    private val `$context`: Context,
    private val `$navController`: NavController,
    private val `$partnerGroups`: MutableState<List<PartnersGroupDTO>>,
    private val `$partnerId`: MutableState<Long?>,
    private val `$partnerGroupId`: MutableState<Long?>,
    private val `$partnerSearch`: MutableState<String>,
    private val `$groupSearch`: MutableState<String>,
    private val `$items`: MutableState<List<SaleOrderItemDTO>>,
    private val `$discountValue`: MutableState<String>,
    private val `$discountField`: MutableState<String>,
    private val `$taxValue`: MutableState<Double>,
    private val `$paidValue`: MutableState<String>,
    private val `$cashValue`: MutableState<String>,
    private val `$cardValue`: MutableState<String>,
    private val `$changeValue`: MutableState<String>,
    private val `$debtValue`: MutableState<String>,
    private val `$noteValue`: MutableState<String>,
    private val `$docDate`: MutableState<String>,
    private val `$docNumber`: MutableState<String>,
    private val `$status`: MutableState<String>,
    private val `$warehouseId`: MutableState<Long?>,
    private val `$priceListId`: MutableState<Long?>,
    private val `$currencyId`: MutableState<Long?>,
    private val `$currencyRate`: MutableState<String>,
    private val `$vatId`: MutableState<Long?>,
    private val `$barcodeInput`: MutableState<String>,
    private val `$quantityInput`: MutableState<String>,
    private val `$priceInput`: MutableState<String>,
    private val `$discountInput`: MutableState<String>,
    private val `$printerName`: MutableState<String>,
    private val `$selectedIndex`: MutableIntState,
    private val `$showConfirm`: MutableState<Boolean>,
) : Function0<Unit> {
    // Takes no arguments, so an instance fits anywhere a () -> Unit callback is expected, such as
    // a click handler.
    public override operator fun invoke() {
        // Argument order must match submitSettlement exactly. Most parameters are
        // MutableState<String> or MutableState<Long?>, so a swapped pair still compiles and sends
        // one field's value to another.
        submitSettlement(`$scope`, `$partnersState`, `$snackbarHostState`,
            `$offlineMessage`, `$totalAmount`, `$ordersViewModel`, `$context`, `$navController`,
            `$partnerGroups`, `$partnerId`, `$partnerGroupId`, `$partnerSearch`, `$groupSearch`,
            `$items`, `$discountValue`, `$discountField`, `$taxValue`, `$paidValue`, `$cashValue`,
            `$cardValue`, `$changeValue`, `$debtValue`, `$noteValue`, `$docDate`, `$docNumber`,
            `$status`, `$warehouseId`, `$priceListId`, `$currencyId`, `$currencyRate`, `$vatId`,
            `$barcodeInput`, `$quantityInput`, `$priceInput`, `$discountInput`, `$printerName`,
            `$selectedIndex`, `$showConfirm`)
    }
}
