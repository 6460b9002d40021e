package com.lanlavo.fastsale.ui.viewmodel

/**
 * When replaceExisting is false, existing rows stay and suggested rows are appended.
 */
internal fun OrdersViewModel.applyTransferRequestSuggestionResetNewOrderState(replaceExisting: Boolean) {
    if (replaceExisting) {
        // Only the order rows are cleared; the rest of the state is kept.
        _newOrderState.value = _newOrderState.value.copy(rows = emptyList())
    }
}
