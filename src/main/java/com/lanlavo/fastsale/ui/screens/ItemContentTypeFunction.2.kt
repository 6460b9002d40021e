package com.lanlavo.fastsale.ui.screens

class ItemContentTypeFunction(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyFunction, and a null content type is passed through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
