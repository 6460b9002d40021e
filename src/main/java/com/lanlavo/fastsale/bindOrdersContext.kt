/*
 * Startup step that binds the orders view model to the activity.
 */
package com.lanlavo.fastsale

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

internal suspend fun loadStartupData(viewModel: OrdersViewModel, context: MainActivity) {
    viewModel.bindContext(context)
}
