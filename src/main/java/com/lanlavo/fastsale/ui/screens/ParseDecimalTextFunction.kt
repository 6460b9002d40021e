/*
 * Returns parseDecimalText as a function value; each call makes a new lambda.
 */
package com.lanlavo.fastsale.ui.screens

internal fun parseDecimalTextFn(): (String) -> Double? = { parseDecimalText(it) }
