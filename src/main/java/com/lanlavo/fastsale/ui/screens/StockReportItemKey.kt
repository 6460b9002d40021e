/*
 * Adapts a per-item key function to an index lookup over items. The key must be non-null.
 */
package com.lanlavo.fastsale.ui.screens

class StockReportItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
