package com.lanlavo.fastsale.ui.screens

/**
 * Gives every item a null content type, whatever the argument.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
