/*
 * Function object that ignores its argument and always returns null.
 */
package com.lanlavo.fastsale.ui.screens

object AltListNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
