package com.lanlavo.fastsale.pricing

/**
 * Формули, които се смятат само от Мениджъра в момента на продажбата (оборот, наличност по
 * сървъра). Офлайн те не се подготвят.
 */
object LivePriceRuleMarkers {

    private val markers = listOf("TURNOVER", "STOCK")

    /** A marker counts only as a whole word, in any case: "stock" is live, "STOCKS" is not. */
    fun isLiveFormula(formula: String): Boolean =
        markers.any { marker -> Regex("\\b$marker\\b", RegexOption.IGNORE_CASE).containsMatchIn(formula) }
}
