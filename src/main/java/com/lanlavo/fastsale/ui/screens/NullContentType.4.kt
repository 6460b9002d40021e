package com.lanlavo.fastsale.ui.screens

/**
 * Returns null for every item, so all rows share one content type.
 */
private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
