/*
 * Decides what tapping a document row does. For purchase, storno-lots, revision and
 * transfer-request documents, and in work mode 4, it reopens the item picker on the row's item and
 * marks that row for replacement. Otherwise it opens the inline editor for the row. The checks run
 * in order, the first match returns, and every picker branch sets the same three values.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastsale.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastsale.ui.viewmodel.OrderRow

internal class RowPickOrEditAction(
    private val isPurchaseDoc: Boolean,
    private val row: OrderRow,
    private val index: Int,
    private val stornoLotsFlow: Boolean,
    private val isRevisionDoc: Boolean,
    private val isTransferRequestDoc: Boolean,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val state: State<NewOrderUiState>,
    private val editRowIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (isPurchaseDoc) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
            return
        }
        if (stornoLotsFlow) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
            return
        }
        if (isRevisionDoc) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
            return
        }
        if (isTransferRequestDoc) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
            return
        }
        // Unlike the constructor flags, the work mode is read from the UI state at the moment of
        // the tap.
        if (state.value.workMode == 4) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
            return
        }
        // Only this fallback leaves the picker state untouched.
        editRowIndex.value = index
    }
}
