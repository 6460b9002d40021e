package com.lanlavo.fastsale.util

import java.util.Locale

/** Общо търсене по текст в каталозите (партньори, стоки): нормализиране, думи и подредба. */
object CatalogTextSearch {
    private val whitespace = Regex("\\s+")

    /** Trimmed and lower-cased with the root locale, so "  Фирма ООД" becomes "фирма оод". */
    fun normalizeField(raw: String?): String = raw.orEmpty().trim().lowercase(Locale.ROOT)

    /** The normalized words of the query; a blank query gives none. */
    fun tokens(query: String): List<String> =
        normalizeField(query).split(whitespace).filter { it.isNotEmpty() }

    /** Whitespace inside the trimmed query, i.e. more than one word. */
    fun hasWhitespace(query: String): Boolean = query.trim().any { it.isWhitespace() }

    /**
     * Lower ranks first: 0 when a field starts with the first token, 1 when a word inside a field
     * starts with any token, 2 otherwise.
     */
    fun prefixRank(fields: Sequence<String>, tokens: List<String>): Int {
        val first = tokens.firstOrNull() ?: return 2
        if (fields.any { it.startsWith(first) }) return 0
        val wordStart = fields.any { field ->
            field.split(whitespace).any { word -> tokens.any { word.startsWith(it) } }
        }
        return if (wordStart) 1 else 2
    }
}
