/*
 * Packages a large set of screen values and state holders into one object that can be called with
 * a Composer and an int, so the settlement screen body can be passed around as a two-argument
 * function. Each call hands every captured field, in a fixed order, to settlementScreenContent,
 * followed by the Composer and int it received. Plain values are frozen when the object is built.
 * The MutableState, MutableIntState and SnackbarHostState holders are shared with whoever created
 * them.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.SaleOrderItemDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Constructor parameters are of two kinds. The Booleans, Ints, lists, scope, view model,
 * navigation controller and context stay fixed for the lifetime of this instance, so a changed
 * flag such as read-only or offline takes effect only in a new instance. The MutableState,
 * MutableIntState and SnackbarHostState fields are the same objects the caller holds, so writes
 * through them are visible on both sides. The partner and partner-group lists are plain snapshots,
 * not state holders.
 */
internal class SettlementContent(
    private val `$showLoading`: Boolean,
    private val `$showError`: Boolean,
    private val `$showContent`: Boolean,
    private val `$showReadOnly`: Boolean,
    private val `$scope`: CoroutineScope,
    private val `$ordersViewModel`: OrdersViewModel,
    private val `$saleDocId`: Int,
    private val `$tabIndex`: Int,
    private val `$navController`: NavController,
    private val `$context`: Context,
    private val `$partners`: List<PartnerDTO>,
    private val `$isLoading`: Boolean,
    private val `$isSaving`: Boolean,
    private val `$isPrinting`: Boolean,
    private val `$readOnly`: Boolean,
    private val `$hasChanges`: Boolean,
    private val `$pricesIncludeVat`: Boolean,
    private val `$globalDiscount`: Boolean,
    private val `$partnerGroups`: List<PartnersGroupDTO>,
    private val `$isEditable`: Boolean,
    private val `$isOffline`: Boolean,
    private val `$canPrint`: Boolean,
    private val `$partnerSearch`: MutableState<String>,
    private val `$groupSearch`: MutableState<String>,
    private val `$partnerId`: MutableState<Long?>,
    private val `$partnerGroupId`: MutableState<Long?>,
    private val `$selectedTab`: MutableState<Int>,
    private val `$selectedPartnerIndex`: MutableIntState,
    private val `$snackbarHostState`: SnackbarHostState,
    private val `$selectedIndex`: MutableIntState,
    private val `$items`: MutableState<List<SaleOrderItemDTO>>,
    private val `$taxValue`: MutableIntState,
    private val `$barcodeInput`: MutableState<String>,
    private val `$quantityInput`: MutableState<String>,
    private val `$priceInput`: MutableState<String>,
    private val `$discountInput`: MutableState<String>,
    private val `$discountValue`: MutableState<String>,
    private val `$discountField`: MutableState<String>,
    private val `$paidValue`: MutableState<String>,
    private val `$cashValue`: MutableState<String>,
    private val `$cardValue`: MutableState<String>,
    private val `$debtValue`: MutableState<String>,
    private val `$changeValue`: MutableState<String>,
    private val `$noteValue`: MutableState<String>,
    private val `$docDate`: MutableState<String>,
    private val `$editingIndex`: MutableIntState,
    private val `$docNumber`: MutableState<String>,
    private val `$status`: MutableState<String>,
    private val `$warehouseId`: MutableState<Long?>,
    private val `$priceListId`: MutableState<Long?>,
    private val `$currencyId`: MutableState<Long?>,
    private val `$currencyRate`: MutableState<String>,
    private val `$vatId`: MutableState<Long?>,
    private val `$totalAmount`: MutableState<Double>,
    private val `$taxAmount`: MutableState<Double>,
    private val `$discountAmount`: MutableState<Double>,
    private val `$paidAmount`: MutableState<Double>,
    private val `$changeAmount`: MutableState<Double>,
    private val `$debtAmount`: MutableState<Double>,
    private val `$signaturePng`: MutableState<ByteArray?>,
    private val `$printerName`: MutableState<String>,
    private val `$showConfirm`: MutableState<Boolean>,
    private val `$errorMessage`: MutableState<String?>,
    private val `$successMessage`: MutableState<String?>,
) : Function2<Composer?, Int, Unit> {
    // The Composer and int are not inspected here; they are forwarded as the final two arguments,
    // so the callee receives exactly what the invoker supplied.
    public override operator fun invoke(p1: Composer?, p2: Int) {
        // Arguments are positional and many share a type, such as the Boolean flags and the
        // MutableState<String> text fields. If a field is reordered here or in the callee's
        // signature, the code still compiles but silently puts one value into another's slot. Keep
        // this list aligned with settlementScreenContent parameter by parameter.
        settlementScreenContent(`$showLoading`, `$showError`, `$showContent`,
            `$showReadOnly`, `$scope`, `$ordersViewModel`, `$saleDocId`, `$tabIndex`,
            `$navController`, `$context`, `$partners`, `$isLoading`, `$isSaving`, `$isPrinting`,
            `$readOnly`, `$hasChanges`, `$pricesIncludeVat`, `$globalDiscount`, `$partnerGroups`,
            `$isEditable`, `$isOffline`, `$canPrint`,
            `$partnerSearch`, `$groupSearch`, `$partnerId`, `$partnerGroupId`, `$selectedTab`,
            `$selectedPartnerIndex`, `$snackbarHostState`, `$selectedIndex`, `$items`, `$taxValue`,
            `$barcodeInput`, `$quantityInput`, `$priceInput`, `$discountInput`, `$discountValue`,
            `$discountField`, `$paidValue`, `$cashValue`, `$cardValue`, `$debtValue`, `$changeValue`,
            `$noteValue`, `$docDate`, `$editingIndex`, `$docNumber`, `$status`, `$warehouseId`,
            `$priceListId`, `$currencyId`, `$currencyRate`, `$vatId`, `$totalAmount`, `$taxAmount`,
            `$discountAmount`, `$paidAmount`, `$changeAmount`, `$debtAmount`,
            `$signaturePng`, `$printerName`, `$showConfirm`, `$errorMessage`, `$successMessage`, p1, p2)
    }
}
