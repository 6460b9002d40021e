package com.lanlavo.fastsale.ui.screens

/**
 * A null key makes the lazy list fall back to position-based keys.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? = null
    }
