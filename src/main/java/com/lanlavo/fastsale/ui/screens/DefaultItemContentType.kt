package com.lanlavo.fastsale.ui.screens

/** Default content type for [LazyListScope.items]: always null. */
private object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
