/*
 * Bundles a submit step and a completion callback into a no-argument function. Each invoke
 * forwards everything to submitSettlementWithCallback: a coroutine scope, a shared loading flag,
 * the snackbar host, a fixed message, the callback, the total and editability flag, the view
 * model, navigation controller, context and the form's state holders. Values passed as plain types
 * are frozen at construction. The state holders are shared, so the callee works on their current
 * contents.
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
 * The isLoading holder is shared with the caller, so any change the callee makes to it is visible
 * to the screen that created this action. The onComplete function, the total and the isEditable
 * flag are captured once here, and no printer name is carried.
 */
internal class SettlementSubmitWithCallbackAction(
    private val `$scope`: CoroutineScope,
    private val `$isLoading`: MutableState<Boolean>,
    private val `$snackbarHostState`: SnackbarHostState,
    private val `$offlineMessage`: String,
    private val `$onComplete`: Function0<Unit>,
    private val `$totalAmount`: Double,
    private val `$isEditable`: Boolean,
    private val `$ordersViewModel`: OrdersViewModel,
    private val `$context`: Context,
    private val `$navController`: NavController,
    private val `$partners`: MutableState<List<PartnerDTO>>,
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
    private val `$selectedIndex`: MutableIntState,
    private val `$showConfirm`: MutableState<Boolean>,
) : Function0<Unit> {
    // Needs no arguments, so an instance can be passed wherever a () -> Unit callback is expected.
    public override operator fun invoke() {
        // Keep this positional list in step with submitSettlementWithCallback. Adjacent holders of
        // the same type, such as the cash, card, change and debt strings, would still compile if
        // swapped but would feed values into the wrong fields.
        submitSettlementWithCallback(`$scope`, `$isLoading`, `$snackbarHostState`,
            `$offlineMessage`, `$onComplete`, `$totalAmount`, `$isEditable`, `$ordersViewModel`, `$context`,
            `$navController`, `$partners`, `$partnerGroups`, `$partnerId`, `$partnerGroupId`,
            `$partnerSearch`, `$groupSearch`, `$items`, `$discountValue`, `$discountField`,
            `$taxValue`, `$paidValue`, `$cashValue`, `$cardValue`, `$changeValue`, `$debtValue`,
            `$noteValue`, `$docDate`, `$docNumber`, `$status`, `$warehouseId`, `$priceListId`,
            `$currencyId`, `$currencyRate`, `$vatId`, `$barcodeInput`, `$quantityInput`, `$priceInput`,
            `$discountInput`, `$selectedIndex`, `$showConfirm`)
    }
}
