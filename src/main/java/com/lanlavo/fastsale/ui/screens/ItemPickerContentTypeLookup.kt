package com.lanlavo.fastsale.ui.screens

// Maps a lazy list index to the content type of the item at that position.
internal class ItemPickerContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; contentType receives the element, possibly null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
