/*
 * Maps a list index to the key function's result for that ClientRow.
 */
package com.lanlavo.fastsale.ui.screens

class AltListKey(
    private val key: (ClientRow) -> Any?,
    private val items: List<ClientRow>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
