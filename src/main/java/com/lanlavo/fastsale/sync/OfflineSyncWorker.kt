package com.lanlavo.fastsale.sync

/**
 * Приводит дату окончания лота (yyyy-MM-dd или dd.MM.yyyy в первых 10 символах) к виду yyyy-MM-dd,
 * иначе возвращает null.
 */
private fun lotEndDateForPriceRulePreview(raw: String?): String? {
    val s = raw?.trim() ?: return null
    // Guards the fixed indexes below; anything after the first 10 characters, such as a time, is
    // ignored.
    if (s.length < 10) return null
    val part = s.take(10)
    if (part[4] == '-' && part[7] == '-') return part
    if (part[2] == '.' && part[5] == '.') {
        val y = part.substring(6, 10)
        val m = part.substring(3, 5)
        val d = part.substring(0, 2)
        return "$y-$m-$d"
    }
    return null
}
