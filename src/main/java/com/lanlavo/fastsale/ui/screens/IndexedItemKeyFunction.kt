/*
 * Builds a list key from both a position and the item there.
 */
package com.lanlavo.fastsale.ui.screens

class IndexedItemKeyFunction(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
