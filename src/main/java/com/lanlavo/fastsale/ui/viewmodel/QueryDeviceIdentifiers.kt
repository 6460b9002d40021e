/*
 * Private wrapper that only delegates to queryFiscalDeviceIdentifiers and returns its result
 * unchanged.
 */
package com.lanlavo.fastsale.ui.viewmodel

private suspend fun OrdersViewModel.queryDeviceIdentifiers(): OrdersViewModel.FiscalDeviceIdQuery =
    queryFiscalDeviceIdentifiers()
