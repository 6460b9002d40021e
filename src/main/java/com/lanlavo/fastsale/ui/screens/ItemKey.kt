/*
 * Maps a list index to a key computed from that OpenDebtDoc; an out-of-range index throws.
 */
package com.lanlavo.fastsale.ui.screens

class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<OpenDebtDoc>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
