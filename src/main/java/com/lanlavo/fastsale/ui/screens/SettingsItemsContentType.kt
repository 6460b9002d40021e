/*
 * Maps a list index to the content type of that list item.
 */
package com.lanlavo.fastsale.ui.screens

internal class SettingsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
