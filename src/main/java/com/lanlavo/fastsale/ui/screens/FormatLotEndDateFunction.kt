/*
 * Stateless singleton exposing formatLotEndDate as a value, with a null date forwarded as is.
 */
package com.lanlavo.fastsale.ui.screens

internal object FormatLotEndDateFunction : (String?) -> String {
    override fun invoke(rawDate: String?): String = formatLotEndDate(rawDate)
}
