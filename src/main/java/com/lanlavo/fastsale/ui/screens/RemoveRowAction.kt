package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * The index is fixed at construction and does not follow later row shifts.
 */
internal class RemoveRowAction(
    private val viewModel: OrdersViewModel,
    private val index: Int
) : () -> Unit {
    // Removes the row at the captured index.
    override fun invoke() { viewModel.removeRow(index) }
}
