/*
 * Adds one order row for a suggested transfer line, using its suggested quantity as packs and
 * priceOut as unit price.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.TransferRequestSuggestLineDTO

/**
 * Returns whatever addRow reports.
 */
internal fun OrdersViewModel.applyTransferRequestSuggestionAddRow(
    item: ItemDTO,
    line: TransferRequestSuggestLineDTO,
    priceOut: Double,
): Boolean =
    addRow(
        item = item,
        packs = line.suggestedQty,
        unitPriceOverride = priceOut,
    )
