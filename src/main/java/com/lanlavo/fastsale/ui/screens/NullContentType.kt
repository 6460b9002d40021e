/*
 * Returns null as the content type for any argument.
 */
package com.lanlavo.fastsale.ui.screens

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(index: Any?) = null
}
