/*
 * Turns an (index, item) key function into an index-only one by reading items[index].
 */
package com.lanlavo.fastsale.ui.screens

class OrderDetailScreenItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
