/*
 * Maps VAT group names and VAT rates to one of the four group letters in VALID, and those letters
 * to tax codes 1–4.
 */
package com.lanlavo.fiscal

object FiscalVatGroupParser {

    private val VALID = setOf('\u0410', '\u0411', '\u0412', '\u0413')

    fun fromVatGroupName(vatGroupName: String?): String? {
        val normalized = vatGroupName?.trim().orEmpty()
        if (normalized.isEmpty()) return null
        // Shortcut for a single valid letter; the filter below would give the same result.
        if (normalized.length == 1 && normalized[0] in VALID) {
            return normalized
        }
        // When there are several valid letters the last one wins; null when there are none.
        val groups = normalized.filter { it in VALID }
        return groups.lastOrNull()?.toString()
    }

    /** Код на данъчната група (1–4) по буквата; иначе цифрите от името или "1". */
    fun toGroupCTaxCode(vatGroupName: String?): String {
        return when (fromVatGroupName(vatGroupName)) {
            "\u0410" -> "1"
            "\u0411" -> "2"
            "\u0412" -> "3"
            "\u0413" -> "4"
            else -> vatGroupName?.filter { it.isDigit() }?.takeIf { it.isNotBlank() } ?: "1"
        }
    }

    fun fromVatRatePercent(rate: Double?): String? {
        // Null, NaN and infinite rates give null; rates between 0.001 and 8, or above 10.5, map to
        // the second letter.
        if (rate == null || !rate.isFinite()) return null
        return when {
            rate <= 0.001 -> "\u0410"
            rate in 8.0..10.5 -> "\u0413"
            else -> "\u0411"
        }
    }
}
