/*
 * Binds the fiscal device service to the given config, reads the device's two identifiers and
 * print column count, and packs them into a query result for the orders view model.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig

suspend fun fetchFiscalDeviceIdentifiers(
    config: FiscalDeviceConfig,
    model: OrdersViewModel,
): OrdersViewModel.FiscalDeviceIdQuery {
    // The device is always disconnected afterwards, also when binding or querying throws.
    return try {
        // Bridge configs go through rebindConfig and every other communication type uses
        // bindConfig, before any query is made.
        if (config.communicationType == FiscalCommunicationType.BRIDGE) {
            model.fiscalDeviceService.rebindConfig(config)
        } else {
            model.fiscalDeviceService.bindConfig(config)
        }
        val attemptResult = model.fiscalDeviceService.queryDeviceIdentifiers()
        if (attemptResult.isSuccess) {
            val (fmRaw, nspRaw) = attemptResult.getOrThrow()
            // Blank or whitespace-only values become null, so "  " counts as no identifier.
            val fm = fmRaw?.trim()?.takeIf { it.isNotEmpty() }
            val nsp = nspRaw?.trim()?.takeIf { it.isNotEmpty() }
            val cols = model.fiscalDeviceService.devicePrintColumns()
            OrdersViewModel.FiscalDeviceIdQuery(fm, nsp, ok = true, printColumns = cols)
        } else {
            // A failed query gives the default-constructed result, and print columns are never
            // read.
            OrdersViewModel.FiscalDeviceIdQuery()
        }
    } finally {
        model.fiscalDeviceService.disconnect()
    }
}
