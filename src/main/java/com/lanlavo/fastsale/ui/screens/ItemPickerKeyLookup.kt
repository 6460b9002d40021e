package com.lanlavo.fastsale.ui.screens

// Maps a lazy list index to the key of the item at that position.
internal class ItemPickerKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key receives the element, which may be null.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
