/*
 * Maps a list index to contentType of that item; an out-of-range index throws from List.get.
 */
package com.lanlavo.fastsale.ui.screens

@Suppress("NOTHING_TO_INLINE")
private class OfflineSyncErrorContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
