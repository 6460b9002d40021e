/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.lanlavo.fastsale.ui.screens

class StockReportItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
