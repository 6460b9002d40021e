/*
 * Content type function that returns null for every item.
 */
package com.lanlavo.fastsale.ui.screens

internal object ItemPickerNullContentType : (Any?) -> Any? {
    override fun invoke(o: Any?): Nothing? = null
}
