package com.lanlavo.fiscal.daisy

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Дата и час на оригиналната бележка във формата на всеки вид сторно команда. Приема
 * ДД.ММ.ГГГГ ЧЧ:ММ[:СС] (от формата за сторно), ISO (от резултата на печата) и ДД-ММ-ГГ ЧЧ:ММ:СС.
 */
object DaisyStornoDateTime {

    private val INPUT_FORMATS = listOf(
        "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yy HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd-MM-yy HH:mm:ss",
    ).map { DateTimeFormatter.ofPattern(it, Locale.US) }

    private val COMPACT_S: DateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyHHmmss", Locale.US)
    private val GROUP_B: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss", Locale.US)

    fun toCompactSOpenDateTime(dateTime: String): String = parse(dateTime).format(COMPACT_S)

    fun toGroupBOpenDateTime(dateTime: String): String = parse(dateTime).format(GROUP_B)

    /** The receipt number with its digits only, zero-padded to 7. */
    fun toCompactSReceiptNumber(receiptNumber: String): String {
        val digits = receiptNumber.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }
        return digits.padStart(7, '0')
    }

    private fun parse(dateTime: String): LocalDateTime {
        // A summer-time mark after the time does not change the date.
        val text = dateTime.trim().removeSuffix(" DST").removeSuffix(" dst").trim()
        INPUT_FORMATS.forEach { format ->
            runCatching { return LocalDateTime.parse(text, format) }
        }
        throw DaisyFiscalException("Невалидна дата и час на бележката: „$dateTime“.")
    }
}
