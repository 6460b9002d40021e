/*
 * Renders one row of the new-order lazy list from its index, using the document-type flags and
 * shared screen state held by the instance. The invoke operator takes the row at the index and
 * computes its delivery tick, discount cap, price freedom and marker settings. When row search is
 * on, it also registers the row for scrolling. It passes all of this to NewOrderRowCard. Quantity
 * edits, allocation clearing and quarantine go to the view model by row index. Batch choice and
 * clicks write into the shared MutableState holders for the picker and the edited row, which the
 * hosting screen reads.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.lanlavo.fastsale.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * The MutableState and map parameters are owned by the caller and shared by every row built from
 * this instance, so a write from one row is visible screen-wide.
 */
internal class OrderRowItem(
    private val items: List<OrderRow>,
    private val deliveredQtyByGoodId: Map<Int, Double>,
    private val enableSelectedRowsSearch: Boolean,
    private val selectedRowBringIntoView: MutableMap<Int, BringIntoViewRequester>,
    private val state: State<NewOrderUiState>,
    private val isTransferDoc: Boolean,
    private val isRevisionDoc: Boolean,
    private val isTransferRequestDoc: Boolean,
    private val isSaleDoc: Boolean,
    private val isPurchaseDoc: Boolean,
    private val isStornoCreditDoc: Boolean,
    private val stornoLoadedFromSale: Boolean,
    private val documentPriceEditAllowed: Boolean,
    private val isSaleLikeDoc: Boolean,
    private val stornoLotsFlow: Boolean,
    private val viewModel: OrdersViewModel,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val editRowIndex: MutableState<Int?>,
    ) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the caller must pass only indices within the current
        // list size.
        val row = items[i]
        // Keyed by good id and position so row state follows the row when the list changes
        key(row.item.id, i) {
            // An empty comparison map means there is nothing to compare, so the tick is None
            // without a per-good lookup.
            val deliveryTick = if (state.value.requestComparisonQtyByGoodId.isEmpty()) DeliveryQtyTick.None
            else deliveryQtyTickForGood(row.item.id, deliveredQtyByGoodId, state.value.requestComparisonQtyByGoodId)
            // Remembered inside the key block, so one requester stays with this row across
            // recompositions and is replaced when the id/index pair changes.
            val rowBringRequester = remember { BringIntoViewRequester() }
            if (enableSelectedRowsSearch) {
                // Runs after each successful composition rather than during it, handing the shared
                // map, index and this row's requester to bringSelectedRowIntoView.
                SideEffect {
                    bringSelectedRowIntoView(
                        selectedRowBringIntoView,
                        i,
                        rowBringRequester,
                    )
                }
            }
            // The modifier is attached under the same flag as the SideEffect, so a registered
            // requester is always tied to a laid-out Box.
            Box(
                modifier =
                    if (enableSelectedRowsSearch) {
                        Modifier.bringIntoViewRequester(rowBringRequester)
                    } else {
                        Modifier
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Display numbering is one-based: index 0 shows as row 1.
                val rowNumber = i + 1
                val docDiscount = state.value.documentDiscountPercent
                // Users with free price rights get a 100 percent cap. Others are limited to the
                // state's maximum, so a maximum of 15 caps the line at 15.
                val maxLineDiscount =
                    if (OrdersViewModel.hasFreePriceRights(state.value.currentUserLevel)) {
                        100.0
                    } else {
                        state.value.maxDiscountPercent
                    }
                // Transfer, revision and transfer-request documents allow free line prices
                // regardless of discount limits passed below.
                val freeLinePrice = isTransferDoc || isRevisionDoc || isTransferRequestDoc
                val showCostRow = state.value.showCostPrices
                val diffHint = revisionLineGlyph(row, isRevisionDoc)
                // The lookup gives null when the partner has no marker for this good.
                val markerId = state.value.partnerItemMarkers[row.item.id]
                // For storno credit documents, clearing markers is offered only when they were not
                // loaded from a sale.
                val showClearMarkers = isSaleDoc || isPurchaseDoc || (isStornoCreditDoc && !stornoLoadedFromSale)
                // The quantity callback sends only the typed quantity, with price and discount as
                // null and clearAutoAllocation false. The batch picker receives stornoLotsFlow as
                // its stornoLoadedFromSale argument, and isSaleDoc on the card receives
                // isSaleLikeDoc.
                NewOrderRowCard(
                    rowNumber = rowNumber,
                    row = row,
                    docDiscountPercent = docDiscount,
                    maxLineDiscountPercent = maxLineDiscount,
                    freeLinePrice = freeLinePrice,
                    priceLocked = !documentPriceEditAllowed,
                    showCostPrices = showCostRow,
                    deliveryQtyTick = deliveryTick,
                    revisionGlyph = diffHint,
                    revisionMode = isRevisionDoc,
                    isSaleDoc = isSaleLikeDoc,
                    isTransferDoc = isTransferDoc,
                    markerId = markerId,
                    clearMarkersEnabled = showClearMarkers,
                    isStornoFromSale = stornoLotsFlow,
                    onQtyValueChange = { typed ->
                        viewModel.updateRow(
                            index = i,
                            quantity = typed,
                            price = null,
                            discount = null,
                            clearAutoAllocation = false,
                        )
                    },
                    onChooseBatches = {
                        applyStornoBatchPickerTap(
                            row = row,
                            rowIndex = i,
                            isPurchaseDoc = isPurchaseDoc,
                            stornoLoadedFromSale = stornoLotsFlow,
                            isRevisionMode = isRevisionDoc,
                            isTransferFlow = isTransferRequestDoc,
                            revisionState = state.value,
                            pendingPickerItemId = pickerInitialItemId,
                            replaceRowIndexAfterPicker = replaceRowIndexAfterPicker,
                            showItemPicker = showItemPicker,
                            editRowIndex = editRowIndex,
                        )
                    },
                    onClearStornoAllocation = {
                        viewModel.clearAutoAllocationForRow(i)
                    },
                    onClick = RowPickOrEditAction(isPurchaseDoc, row, i, stornoLotsFlow, isRevisionDoc, isTransferRequestDoc, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, state, editRowIndex),
                    onQuarantine = RowQuarantineHandler(viewModel, i),
                )
            }
        }
    }
}
