package com.lanlavo.fastsale.util

/**
 * Уникален номер на продажба (УНП): номер на ФУ (8 знака) - код на оператора (4 знака) -
 * пореден номер на продажбата (7 цифри), напр. DT123456-0001-0000042.
 */
object StornoFiscalBonUnpHelper {

    data class Unp(val deviceNumber: String, val operator: String, val saleNumber: String) {
        override fun toString(): String = "$deviceNumber-$operator-$saleNumber"
    }

    private val UNP = Regex("""^([A-Z0-9]{8})-([A-Z0-9]{4})-(\d{7})$""")

    fun parseUnp(unp: String?): Unp? {
        val match = UNP.matchEntire(unp?.trim()?.uppercase().orEmpty()) ?: return null
        val (device, operator, sale) = match.destructured
        return Unp(device, operator, sale)
    }

    /** An operator code shorter than four characters is padded with zeros on the left. */
    fun normalizeOperator(operator: String): String = operator.trim().uppercase().padStart(4, '0')

    /** Null while any part is blank or the sale number is not a number of up to 7 digits. */
    fun buildUnp(deviceNumber: String, operator: String, saleNumber: String): String? {
        val device = deviceNumber.trim().uppercase()
        val sale = saleNumber.trim()
        if (device.isEmpty() || operator.isBlank() || sale.isEmpty()) return null
        if (!sale.all(Char::isDigit) || sale.length > 7) return null
        return "$device-${normalizeOperator(operator)}-${sale.padStart(7, '0')}"
    }

    /** Both must be valid UNPs that name the same device, operator and sale. */
    fun unpMatchesForStorno(storedUnp: String, verificationUnp: String): Boolean {
        val stored = parseUnp(storedUnp) ?: return false
        val verification = parseUnp(verificationUnp) ?: return false
        return stored == verification
    }
}
