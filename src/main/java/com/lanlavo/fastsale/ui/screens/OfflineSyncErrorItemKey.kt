/*
 * Maps a list index to the key that key computes for that item; bad indexes throw.
 */
package com.lanlavo.fastsale.ui.screens

@Suppress("NOTHING_TO_INLINE")
private class OfflineSyncErrorItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
