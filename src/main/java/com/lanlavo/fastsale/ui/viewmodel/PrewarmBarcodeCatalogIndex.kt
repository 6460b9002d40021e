package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.util.BarcodeCatalogIndex

/** Подготвя индекса на баркодове за сканера от списъка [ItemDTO]. */
internal fun prewarmBarcodeCatalogIndex(items: List<ItemDTO>) {
    // Any return value is ignored; the call is made only to prepare the scanner index.
    BarcodeCatalogIndex.forItems(items)
}
