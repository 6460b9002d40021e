/*
 * Builds a list key from the item at a position, ignoring the position.
 */
package com.lanlavo.fastsale.ui.screens

class ItemKeyFunction(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
