/*
 * Key function that ignores its item and always returns null.
 */
package com.lanlavo.fastsale.ui.screens

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
