/*
 * Turns a per-item key function into a lookup by list position.
 */
package com.lanlavo.fastsale.ui.screens

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
            override fun invoke(index: Int): Any = key(items[index])
        }
