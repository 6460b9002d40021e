package com.lanlavo.fastsale.ui.screens

class OrderDetailScreenItemsIndexedContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // All rows share one content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as in the key lookup.
        items[index]
        return null
    }
}
