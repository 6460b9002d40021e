package com.lanlavo.fastsale.ui.screens

/**
 * Maps a list position to its item's key; index must be within items.
 */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
