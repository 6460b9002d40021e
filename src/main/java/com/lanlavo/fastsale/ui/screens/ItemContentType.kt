/*
 * Maps a list index to the content type of that OpenDebtDoc; an out-of-range index throws.
 */
package com.lanlavo.fastsale.ui.screens

class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<OpenDebtDoc>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
