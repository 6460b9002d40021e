/*
 * Exposes formatCountedQtyBadge as a function value taking an item and quantity.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.ItemDTO

internal val formatCountedQtyBadgeFn: (ItemDTO, Double) -> String = { item, qty ->
    formatCountedQtyBadge(item, qty)
}
