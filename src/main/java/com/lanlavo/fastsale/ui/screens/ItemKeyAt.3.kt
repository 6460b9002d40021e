package com.lanlavo.fastsale.ui.screens

/**
 * Maps a lazy item index to its key.
 */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
