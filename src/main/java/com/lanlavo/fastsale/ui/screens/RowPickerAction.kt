package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/** What a request or order line picked from its card does: the document's order-line swipe. */
@Suppress("FunctionName", "UNCHECKED_CAST")
internal fun RowPickerAction(
    isStornoCreditDoc: Boolean,
    viewModel: OrdersViewModel,
    context: Context,
    stornoLotsFlow: Boolean,
    isPurchaseDoc: Boolean,
    isTransferDoc: Boolean,
    itemsById: Map<Int, Any?>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    state: State<NewOrderUiState>,
): OrderLineSwipeHandler = OrderLineSwipeHandler(
    isStornoCreditDoc, viewModel, context, stornoLotsFlow, isPurchaseDoc, isTransferDoc,
    itemsById as Map<Int, ItemDTO>, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, state,
)
