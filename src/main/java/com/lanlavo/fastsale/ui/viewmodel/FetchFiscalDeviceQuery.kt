/*
 * Delegates the fiscal device identifier query to the given OrdersViewModel.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal suspend fun fetchFiscalDeviceQuery(model: OrdersViewModel): OrdersViewModel.FiscalDeviceIdQuery =
    model.queryFiscalDeviceIdentifiers()
