/*
 * Turns a swiped order or request line into a new row of the current document and picks the path
 * by document kind: storno credit first, then purchase, then sale or transfer. Each path has the
 * view-model add the row and reads back an index. A non-negative index is the new row, and
 * negative values are failure codes that show toasts. Success often opens the item picker aimed at
 * that row.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

internal class OrderLineSwipeHandler(
    private val isStornoCreditDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val stornoLotsFlow: Boolean,
    private val isPurchaseDoc: Boolean,
    private val isTransferDoc: Boolean,
    private val itemsById: Map<Int, ItemDTO>,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val state: State<NewOrderUiState>,
) : (OperationDTO) -> Unit {
    override fun invoke(orderLine: OperationDTO) {
        if (isStornoCreditDoc) {
            val newIdx = viewModel.addStornoRowFromSaleSwipe(orderLine)
            // -2 means the sale line's returnable quantity is used up; any other negative result
            // ends quietly below.
            if (newIdx == -2) {
                Toast.makeText(context, "Количеството за връщане е изчерпано.", Toast.LENGTH_SHORT).show()
                return
            }
            // The picker reopens only for an added row in the lots flow; otherwise the new row
            // stays as added.
            if (newIdx >= 0 && stornoLotsFlow) {
                pickerInitialItemId.value = orderLine.itemId
                replaceRowIndexAfterPicker.value = newIdx
                showItemPicker.value = true
            }
            return
        }
        if (isPurchaseDoc) {
            // A line without an item id or a quantity is dropped with no message.
            val itemId = orderLine.itemId ?: return
            val qty = orderLine.quantity ?: return
            // A blank or whitespace-only note becomes null, so "  " is not passed on.
            val note = orderLine.note?.trim()?.takeIf { it.isNotEmpty() }
            val newIdx = viewModel.addPurchaseRowFromRequestSwipe(itemId, qty, note)
            if (newIdx < 0) {
                Toast.makeText(context, "Стоката не е в списъка или количеството е нулево.", Toast.LENGTH_SHORT).show()
                return
            }
            pickerInitialItemId.value = itemId
            replaceRowIndexAfterPicker.value = newIdx
            showItemPicker.value = true
            return
        }
        // Other documents need a partner (or a destination location for transfers) first
        if (!isTransferDoc && state.value.selectedPartner == null) {
            Toast.makeText(context, "Избери клиент преди добавяне.", Toast.LENGTH_SHORT).show()
            return
        }
        if (isTransferDoc && state.value.transferDestinationLocation == null) {
            Toast.makeText(context, "Избери обект (целеви) преди добавяне.", Toast.LENGTH_SHORT).show()
            return
        }
        // Reached only after the partner or destination check passes; a missing item id still ends
        // silently.
        val itemId = orderLine.itemId ?: return
        val newIdx = viewModel.addSaleRowFromOrderSwipe(orderLine)
        if (newIdx >= 0) {
            pickerInitialItemId.value = itemId
            replaceRowIndexAfterPicker.value = newIdx
            showItemPicker.value = true
            return
        }
        if (newIdx == -2) {
            // The name comes from the line, then from the catalogue map, then from a generic
            // label, so item 42 with neither becomes "Стока 42".
            val name = orderLine.itemName
                ?: itemsById[itemId]?.name
                ?: "Стока $itemId"
            Toast.makeText(
                context,
                "„${name.trim()}“ няма наличност на склада и не може да се добави от поръчката.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Any other negative code gets the same message as a failed purchase swipe.
        Toast.makeText(
            context,
            "Стоката не е в списъка или количеството е нулево.",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
