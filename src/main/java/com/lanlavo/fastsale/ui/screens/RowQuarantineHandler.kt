package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/** Sets a row's quarantine flag in the view-model. */
internal class RowQuarantineHandler(
    private val viewModel: OrdersViewModel,
    private val index: Int,
) : (Boolean) -> Unit {
    /**
     * The row index is bound at construction, and the caller supplies only the new flag.
     */
    override fun invoke(value: Boolean) {
        viewModel.setRowQuarantine(index, value)
    }
}
