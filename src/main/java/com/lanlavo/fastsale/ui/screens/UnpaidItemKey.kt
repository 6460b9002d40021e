/*
 * Returns the key that the key function gives for the item at an index.
 */
package com.lanlavo.fastsale.ui.screens

class UnpaidItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
