package com.lanlavo.fastsale

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Thin suspend wrapper that binds the activity to the view model.
 */
private suspend fun bindOrdersContext(viewModel: OrdersViewModel, activity: MainActivity) {
    viewModel.bindContext(activity)
}
