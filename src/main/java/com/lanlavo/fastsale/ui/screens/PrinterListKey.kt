/*
 * Maps a list index to the non-null key for that printer pair.
 */
package com.lanlavo.fastsale.ui.screens

class PrinterListKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
