/*
 * Returns the content type that the given function reports for the item at an index.
 */
package com.lanlavo.fastsale.ui.screens

class UnpaidItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
