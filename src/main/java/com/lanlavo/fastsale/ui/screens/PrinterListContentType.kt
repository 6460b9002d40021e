/*
 * Maps a list index to the content-type function's result for that printer pair.
 */
package com.lanlavo.fastsale.ui.screens

class PrinterListContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
