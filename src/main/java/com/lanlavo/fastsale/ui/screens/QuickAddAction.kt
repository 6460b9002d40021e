/*
 * Bundles everything one quick add of an item needs into a no-argument action. The flow flags,
 * store and lot maps, selected rows and limits are fixed when the action is built. The
 * MutableState fields are shared references, so performQuickAdd reads and writes their current
 * values at call time. Invoking the action forwards every captured value, unchanged, to
 * performQuickAdd, which does all the work.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.ui.viewmodel.OrderRow

import kotlinx.coroutines.CoroutineScope

/**
 * Plain parameters are fixed at construction. If selectedRows, storeItems or a flow flag changes
 * on screen, an existing instance keeps the old value until a new one is built. isManualLotPolicy
 * and effectiveStoreLotsByItem are passed alongside lotPolicyMode and storeLotsByItem, so both
 * reach performQuickAdd.
 */
internal class QuickAddAction(
    private val item: ItemDTO,
    private val itemPrice: Double,
    private val isTransferRequestFlow: Boolean,
    private val isPurchaseFlow: Boolean,
    private val lotPolicyMode: Int,
    private val relaxSaleStockListFilter: Boolean,
    private val isRevisionFlow: Boolean,
    private val isStornoCreditFlow: Boolean,
    private val storeItems: Map<Int, Double>,
    private val storeLotsByItem: Map<Int, List<StoreDTO>>,
    private val selectedRows: List<OrderRow>,
    private val initialEditRow: OrderRow?,
    private val lotsSupportedByConfig: Boolean,
    private val maxLineDiscountPercent: Double,
    private val onTransferRequestLineNote: (String) -> Unit,
    private val onItemSelected: (
        ItemDTO,
        Double,
        Double,
        Double?,
        String?,
        Int,
        String?,
        String?,
        String?,
        Double?,
        String?,
        Double?,
        Double?,
        Double,
        Double
    ) -> Unit,
    private val lotSelectionError: MutableState<String?>,
    private val transferRequestLineNote: MutableState<String>,
    private val searchFilterLocked: MutableState<Boolean>,
    private val preserveSearchAfterNextAdd: MutableState<Boolean>,
    private val addedMessage: MutableState<String?>,
    private val selectedItem: MutableState<ItemDTO?>,
    private val revisionWeightCountedTotal: MutableState<Double>,
    private val quantity: MutableState<TextFieldValue>,
    private val price: MutableState<String>,
    private val lineDiscount: MutableState<TextFieldValue>,
    private val barcodeAmbiguousIds: MutableState<Set<Int>>,
    private val searchQuery: MutableState<String>,
    private val searchHardwareEditText: MutableState<EditText?>,
    private val scope: CoroutineScope,
    private val scannerMode: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val searchFocusRequester: FocusRequester,
    private val searchKeyboardShowKey: MutableState<Int>,
    private val context: Context,
    private val searchKeyboardSuppressKey: MutableState<Int>,
    private val pendingProgrammaticFocus: MutableState<Boolean>,
    private val purchaseLot: MutableState<String>,
    private val purchaseExpiry: MutableState<TextFieldValue>,
    private val purchaseProduction: MutableState<TextFieldValue>,
    private val purchaseSerial: MutableState<String>,
    private val purchaseLocation: MutableState<String>,
    private val pendingRevisionNewLot: MutableState<RevisionNewLotDraft?>,
    private val salePriceText: MutableState<String>,
    private val salesMarkupText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
    private val deliveryTotalText: MutableState<String>,
    private val deliveryListPrice: MutableState<Double>,
    private val isManualLotPolicy: Boolean,
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>
) : () -> Unit {
    // Each call forwards the same captured item and price again, and nothing here stops a second
    // tap from repeating the add.
    override fun invoke() {
        // Arguments are positional and do not follow constructor order: item and itemPrice come
        // first in the constructor but go last here. Many neighbouring arguments share a type,
        // such as the Boolean flags and the MutableState<String> fields for purchase lot, serial
        // and location, so swapping two still compiles. Keep this list in step with the parameter
        // order of performQuickAdd.
        performQuickAdd(
            isTransferRequestFlow, isPurchaseFlow, lotPolicyMode,
            relaxSaleStockListFilter, isRevisionFlow, isStornoCreditFlow, storeItems, storeLotsByItem,
            selectedRows, initialEditRow, lotsSupportedByConfig, maxLineDiscountPercent,
            onTransferRequestLineNote, onItemSelected, lotSelectionError,
            transferRequestLineNote, searchFilterLocked, preserveSearchAfterNextAdd,
            addedMessage, selectedItem, revisionWeightCountedTotal,
            quantity, price, lineDiscount, barcodeAmbiguousIds,
            searchQuery, searchHardwareEditText, scope, scannerMode, keyboardController,
            searchFocusRequester, searchKeyboardShowKey, context, searchKeyboardSuppressKey,
            pendingProgrammaticFocus, purchaseLot, purchaseExpiry,
            purchaseProduction, purchaseSerial, purchaseLocation,
            pendingRevisionNewLot, salePriceText, salesMarkupText,
            tradeDiscountText, deliveryTotalText, deliveryListPrice,
            isManualLotPolicy, effectiveStoreLotsByItem, item, itemPrice
        )
    }
}
