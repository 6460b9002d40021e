package com.lanlavo.fastsale.ui.screens

// Maps a lazy list index to the key of the item at that position.
internal class ItemPickerKeyLookupAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when i is outside items; key is applied to the element, null included.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
