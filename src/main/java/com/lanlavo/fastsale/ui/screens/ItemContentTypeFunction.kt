/*
 * Looks up the item at a position and returns its content type.
 */
package com.lanlavo.fastsale.ui.screens

class ItemContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
