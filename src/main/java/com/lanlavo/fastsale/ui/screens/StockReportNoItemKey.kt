/*
 * Returns null for every item, matching the (Any?) -> Any? shape that StockReportItemContentType
 * accepts.
 */
package com.lanlavo.fastsale.ui.screens

object StockReportNoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
