/*
 * A function that returns null for any item it is given.
 */
package com.lanlavo.fastsale.ui.screens

object TransferNoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
