/*
 * Renders one row of the item picker's lazy list for each index it is called with, turning item
 * data and screen state into the props of one ItemRow card. The instance is built once with all
 * screen-level flags, lookup maps and shared MutableState holders, and the lazy list then calls it
 * with a row index. Each call first derives per-row values: price, selection flags, visible lots,
 * stock and quick-add availability. It then builds remembered callbacks for quick add, favorites,
 * description and selection, and passes everything to ItemRow. All rows share the same state
 * holders, so an action on one card can change what every other card shows.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanlavo.fastsale.data.model.ItemDTO
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import com.lanlavo.fastsale.util.StoreQuantityRules
import kotlinx.coroutines.CoroutineScope

/**
 * Начинка LazyColumn экрана выбора товара: одна карточка [ItemRow] на каждый товар.
 */
internal class ItemPickerItemContent(
    private val items: List<ItemDTO>,
    private val selectedRows: List<OrderRow>,
    private val itemMarkers: Map<Int, Int>,
    private val enableFavoriteItemSwipe: Boolean,
    private val isPurchaseFlow: Boolean,
    private val isTransferRequestFlow: Boolean,
    private val lotsSupportedByConfig: Boolean,
    private val storeLotsByItem: Map<Int, List<StoreDTO>>,
    private val initialEditRow: OrderRow?,
    private val isStornoCreditFlow: Boolean,
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    private val isManualLotPolicy: Boolean,
    private val showAvailableQuantities: Boolean,
    private val listStockItems: Map<Int, Double>,
    private val quickAddEnabled: Boolean,
    private val isRevisionFlow: Boolean,
    private val relaxSaleStockListFilter: Boolean,
    private val storeItems: Map<Int, Double>,
    private val maxLineDiscountPercent: Double,
    private val onTransferRequestLineNote: (String) -> Unit,
    private val onItemSelected: ItemPickedHandler,
    private val scope: CoroutineScope,
    private val scannerMode: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val lotPolicyMode: Int,
    private val onAddFavorite: ((Int, String) -> Unit)?,
    private val selectionOnlyMode: Boolean,
    private val autoCloseOnSubmit: Boolean,
    private val onDismiss: () -> Unit,
    private val showSalePriceFields: Boolean,
    private val objectPriceGroup: Int,
    private val isDeliveryDocument: Boolean,
    private val effectivePriceGroup: Int,
    private val lastPrices: Map<Int, Double>,
    private val selectedItemState: MutableState<ItemDTO?>,
    private val onlyAvailableState: MutableState<Boolean>,
    private val showLotsState: MutableState<Boolean>,
    private val lotSelectionErrorState: MutableState<String?>,
    private val transferRequestLineNoteState: MutableState<String>,
    private val searchFilterLockedState: MutableState<Boolean>,
    private val preserveSearchAfterNextAddState: MutableState<Boolean>,
    private val addedMessageState: MutableState<String?>,
    private val revisionWeightCountedTotalState: MutableState<Double>,
    private val quantityState: MutableState<TextFieldValue>,
    private val priceState: MutableState<String>,
    private val lineDiscountState: MutableState<TextFieldValue>,
    private val barcodeAmbiguousIdsState: MutableState<Set<Int>>,
    private val searchQueryState: MutableState<String>,
    private val searchHardwareEditTextState: MutableState<EditText?>,
    private val searchFocusRequester: FocusRequester,
    private val searchKeyboardShowKeyState: MutableState<Int>,
    private val searchKeyboardSuppressKeyState: MutableState<Int>,
    private val pendingProgrammaticFocusState: MutableState<Boolean>,
    private val purchaseLotState: MutableState<String>,
    private val purchaseExpiryState: MutableState<TextFieldValue>,
    private val purchaseProductionState: MutableState<TextFieldValue>,
    private val purchaseSerialState: MutableState<String>,
    private val purchaseLocationState: MutableState<String>,
    private val pendingRevisionNewLotState: MutableState<RevisionNewLotDraft?>,
    private val salePriceTextState: MutableState<String>,
    private val salesMarkupTextState: MutableState<String>,
    private val tradeDiscountTextState: MutableState<String>,
    private val deliveryTotalTextState: MutableState<String>,
    private val deliveryListPriceState: MutableState<Double>,
    private val descriptionPanelItemState: MutableState<ItemDTO?>
) : @Composable (LazyItemScope, Int) -> Unit {

    // Called by the lazy list for each visible position; index must be valid for items, or
    // items[index] throws.
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Computed again on every recomposition of this row; the result is also the subtitle price
        // and the price handed to the quick-add and select actions.
        val itemUnitPrice = unitPriceForDocument(isDeliveryDocument, effectivePriceGroup, lastPrices, item)
        // Linear scan over the document rows for each rendered card, matching only by item id, so
        // any number of lines for the same item all mark it as in the order.
        val isInSelectedOrder = selectedRows.any { it.item.id == item.id }
        // This card is highlighted when its item id matches the shared picker selection; two list
        // entries with the same id would both be highlighted.
        val isCurrentSelectedItem = selectedItemState.value?.id == item.id
        // True whenever any item is selected, including one from another row, so every card can
        // react to a selection elsewhere.
        val hasSelection = selectedItemState.value != null
        // Null when the map has no entry for this item id.
        val selectionMarker = itemMarkers[item.id]
        // Branch order matters: the first true flag wins, so a purchase flow always shows no lots
        // even if the transfer-request or storno flags are also set.
        val itemStoreLots = when {
            isPurchaseFlow -> emptyList()
            // Transfer-request lots appear only when all three toggles are on. Lots come from
            // storeLotsByItem after subtracting quantities already taken by document rows,
            // excluding the row being edited only when initialEditOnly allows it. Lots left with a
            // quantity that is not meaningful are then dropped, and a null quantity counts as 0.0.
            isTransferRequestFlow -> if (onlyAvailableState.value && showLotsState.value && lotsSupportedByConfig) {
                (storeLotsByItem[item.id] ?: emptyList()).remainingLotsAfterDocument(
                    itemId = item.id,
                    selectedRows = selectedRows,
                    initialEditRow = initialEditRow,
                    initialEditOnly = false
                ).filter { StoreQuantityRules.isMeaningful(it.quantity ?: 0.0) }
            } else {
                // Any of the three transfer-request toggles being off hides the lot list entirely.
                emptyList()
            }
            // Storno credit reads effectiveStoreLotsByItem rather than storeLotsByItem, passes
            // initialEditOnly = true, and skips the meaningful-quantity filter, so lots with zero
            // remaining can still be listed.
            isStornoCreditFlow -> (effectiveStoreLotsByItem[item.id] ?: emptyList()).remainingLotsAfterDocument(
                itemId = item.id,
                selectedRows = selectedRows,
                initialEditRow = initialEditRow,
                initialEditOnly = true
            )
            // Manual lot policy and all other flows return the same empty list; the separate
            // branch changes nothing in the result.
            isManualLotPolicy -> emptyList()
            else -> emptyList()
        }
        // Null hides the stock figure. When it is shown, an item missing from listStockItems
        // displays 0.0; for example, with showAvailableQuantities on and no entry for id 42, the
        // row gets 0.0 rather than null.
        val itemStockQuantity = if (showAvailableQuantities) listStockItems[item.id] ?: 0.0 else null
        // Same value as itemUnitPrice under a second name, used for the card subtitle and both
        // actions.
        val itemSubtitlePrice = itemUnitPrice
        // Takes the screen-wide quickAddEnabled flag, so it has the same value for every row
        // regardless of the item's own stock.
        val itemHasStockForQuickAdd = quickAddEnabled
        // The && short-circuits, so when quick add is disabled the per-item check in
        // isQuickAddActiveForItem is never evaluated. Otherwise it decides from the flow flags,
        // lot policy and stock or lot maps for this item.
        val itemCanQuickAdd = itemHasStockForQuickAdd && isQuickAddActiveForItem(
            selectionOnlyMode = selectionOnlyMode,
            isTransferRequestFlow = isTransferRequestFlow,
            isPurchaseFlow = isPurchaseFlow,
            lotPolicyMode = lotPolicyMode,
            relaxSaleStockListFilter = relaxSaleStockListFilter,
            isRevisionFlow = isRevisionFlow,
            isStornoCreditFlow = isStornoCreditFlow,
            isManualLotPolicy = isManualLotPolicy,
            lotsSupportedByConfig = lotsSupportedByConfig,
            effectiveStoreLotsByItem = effectiveStoreLotsByItem,
            selectedRows = selectedRows,
            initialEditRow = initialEditRow,
            storeItems = storeItems,
            storeLotsByItem = storeLotsByItem,
            item = item
        )
        // Действие быстрого добавления товара кнопкой на карточке.
        val quickAddAction = remember(
            item,
            itemSubtitlePrice,
            isTransferRequestFlow,
            isPurchaseFlow,
            lotPolicyMode,
            relaxSaleStockListFilter,
            isRevisionFlow,
            isStornoCreditFlow,
            storeItems,
            storeLotsByItem,
            selectedRows,
            initialEditRow,
            lotsSupportedByConfig,
            maxLineDiscountPercent,
            onTransferRequestLineNote,
            onItemSelected,
            scope,
            scannerMode,
            keyboardController,
            context,
            isManualLotPolicy,
            effectiveStoreLotsByItem
        ) {
                // Rebuilt only when one of the listed keys changes. The MutableState holders and
                // search or focus objects are not keys, so the remembered action keeps whichever
                // holder instances this content object had when the action was last built.
                QuickAddAction(
                    item = item,
                    itemPrice = itemSubtitlePrice,
                    isTransferRequestFlow = isTransferRequestFlow,
                    isPurchaseFlow = isPurchaseFlow,
                    lotPolicyMode = lotPolicyMode,
                    relaxSaleStockListFilter = relaxSaleStockListFilter,
                    isRevisionFlow = isRevisionFlow,
                    isStornoCreditFlow = isStornoCreditFlow,
                    storeItems = storeItems,
                    storeLotsByItem = storeLotsByItem,
                    selectedRows = selectedRows,
                    initialEditRow = initialEditRow,
                    lotsSupportedByConfig = lotsSupportedByConfig,
                    maxLineDiscountPercent = maxLineDiscountPercent,
                    onTransferRequestLineNote = onTransferRequestLineNote,
                    onItemSelected = onItemSelected,
                    lotSelectionError = lotSelectionErrorState,
                    transferRequestLineNote = transferRequestLineNoteState,
                    searchFilterLocked = searchFilterLockedState,
                    preserveSearchAfterNextAdd = preserveSearchAfterNextAddState,
                    addedMessage = addedMessageState,
                    selectedItem = selectedItemState,
                    revisionWeightCountedTotal = revisionWeightCountedTotalState,
                    quantity = quantityState,
                    price = priceState,
                    lineDiscount = lineDiscountState,
                    barcodeAmbiguousIds = barcodeAmbiguousIdsState,
                    searchQuery = searchQueryState,
                    searchHardwareEditText = searchHardwareEditTextState,
                    scope = scope,
                    scannerMode = scannerMode,
                    keyboardController = keyboardController,
                    searchFocusRequester = searchFocusRequester,
                    searchKeyboardShowKey = searchKeyboardShowKeyState,
                    context = context,
                    searchKeyboardSuppressKey = searchKeyboardSuppressKeyState,
                    pendingProgrammaticFocus = pendingProgrammaticFocusState,
                    purchaseLot = purchaseLotState,
                    purchaseExpiry = purchaseExpiryState,
                    purchaseProduction = purchaseProductionState,
                    purchaseSerial = purchaseSerialState,
                    purchaseLocation = purchaseLocationState,
                    pendingRevisionNewLot = pendingRevisionNewLotState,
                    salePriceText = salePriceTextState,
                    salesMarkupText = salesMarkupTextState,
                    tradeDiscountText = tradeDiscountTextState,
                    deliveryTotalText = deliveryTotalTextState,
                    deliveryListPrice = deliveryListPriceState,
                    isManualLotPolicy = isManualLotPolicy,
                    effectiveStoreLotsByItem = effectiveStoreLotsByItem
                )
        }
        // Keyed on the callback and the item; the lambda is not a composable, so it can be passed
        // directly as a click handler.
        val onAddToFavorite = remember(onAddFavorite, item) {
            {
                // Does nothing when no favorite handler was supplied; a null item code is sent as
                // an empty string.
                onAddFavorite?.invoke(item.id, item.code.orEmpty())
                // The confirmation message is set even when onAddFavorite is null, so the user
                // sees it whether or not anything was stored.
                addedMessageState.value = "В избранное: ${item.code.orEmpty()}"
            }
        }
        // Keyed only on item, so a new descriptionPanelItemState holder passed later is not picked
        // up until the item changes.
        val showDescription = remember(item) { ShowDescriptionAction(item, descriptionPanelItemState) }
        // The keys include itemUnitPrice, and the call below passes itemSubtitlePrice, which holds
        // the same value, so a price change rebuilds the action. The shared state holders are not
        // keys.
        val onSelect = remember(
            selectionOnlyMode,
            onItemSelected,
            item,
            autoCloseOnSubmit,
            onDismiss,
            isPurchaseFlow,
            isRevisionFlow,
            isStornoCreditFlow,
            initialEditRow,
            itemUnitPrice,
            lotsSupportedByConfig,
            effectiveStoreLotsByItem,
            isTransferRequestFlow,
            showSalePriceFields,
            objectPriceGroup
        ) {
                // Hands all editor state holders to selectItemAction so that selecting a card can
                // write the shared quantity, price, discount and purchase fields used by the
                // editor.
                selectItemAction(
                    selectionOnlyMode = selectionOnlyMode,
                    onItemSelected = onItemSelected,
                    item = item,
                    autoCloseOnSubmit = autoCloseOnSubmit,
                    onDismiss = onDismiss,
                    isPurchaseFlow = isPurchaseFlow,
                    isRevisionFlow = isRevisionFlow,
                    isStornoCreditFlow = isStornoCreditFlow,
                    initialEditRow = initialEditRow,
                    itemPrice = itemSubtitlePrice,
                    isTransferRequestFlow = isTransferRequestFlow,
                    showSalePriceFields = showSalePriceFields,
                    selectedItemState = selectedItemState,
                    priceState = priceState,
                    quantityState = quantityState,
                    lineDiscountState = lineDiscountState,
                    purchaseLotState = purchaseLotState,
                    purchaseExpiryState = purchaseExpiryState,
                    purchaseProductionState = purchaseProductionState,
                    purchaseSerialState = purchaseSerialState,
                    purchaseLocationState = purchaseLocationState,
                    lotsSupportedByConfig = lotsSupportedByConfig,
                    effectiveStoreLotsByItem = effectiveStoreLotsByItem,
                    transferRequestLineNoteState = transferRequestLineNoteState,
                    tradeDiscountTextState = tradeDiscountTextState,
                    deliveryTotalTextState = deliveryTotalTextState,
                    objectPriceGroup = objectPriceGroup,
                    salePriceTextState = salePriceTextState,
                    salesMarkupTextState = salesMarkupTextState
                )
        }
        // The card receives only derived values and prebuilt callbacks. It gets no MutableState
        // holders, so every state change from a card goes through quickAddAction, onAddToFavorite,
        // showDescription or onSelect.
        ItemRow(
            item = item,
            isSelected = isCurrentSelectedItem,
            hasSelection = hasSelection,
            isInOrder = isInSelectedOrder,
            selectionMarker = selectionMarker,
            enableFavoriteSwipe = enableFavoriteItemSwipe,
            activeLots = itemStoreLots,
            stockQuantity = itemStockQuantity,
            itemPrice = itemSubtitlePrice,
            hasStock = itemHasStockForQuickAdd,
            canQuickAdd = itemCanQuickAdd,
            onQuickAdd = quickAddAction,
            onAddToFavorite = onAddToFavorite,
            onShowDescription = showDescription,
            onSelect = onSelect
        )
    }
}
