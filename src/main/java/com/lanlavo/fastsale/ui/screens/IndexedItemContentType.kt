package com.lanlavo.fastsale.ui.screens

class IndexedItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws from the read before null returns.
     */
    override fun invoke(index: Int): Any? {
        // The item is only read; no content type is given.
        items[index]
        return null
    }
}
