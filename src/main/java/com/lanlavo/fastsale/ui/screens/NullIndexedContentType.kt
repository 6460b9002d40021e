/*
 * Always returns null, but still reads the item, so an invalid position throws.
 */
package com.lanlavo.fastsale.ui.screens

class NullIndexedContentType(
    val items: List<Any?>
) : Function1<Int, Nothing?> {
    override fun invoke(index: Int) = items[index]?.let { null }
}
