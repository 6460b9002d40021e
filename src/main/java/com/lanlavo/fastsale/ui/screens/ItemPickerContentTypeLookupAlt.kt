package com.lanlavo.fastsale.ui.screens

// Maps a lazy list index to the content type of the item at that position.
internal class ItemPickerContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when i is outside items; contentType gets the element, null included.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
