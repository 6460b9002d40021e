/*
 * Provides a content-type function that ignores its argument and returns null.
 */
package com.lanlavo.fastsale.ui.screens

val DefaultContentType: (Any?) -> Nothing? = { null }
