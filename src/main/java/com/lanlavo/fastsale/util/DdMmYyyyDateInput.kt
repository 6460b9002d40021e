package com.lanlavo.fastsale.util

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

val ddMmYyyyFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.UK)

fun localDateToDdMmYyyy(date: LocalDate): String = date.format(ddMmYyyyFormatter)

fun parseDdMmYyyyToLocalDate(raw: String): LocalDate? {
    val s = raw.trim()
    // The dots must sit at fixed positions, so unpadded input such as "1.2.2024" yields null
    // rather than being guessed at.
    if (s.length != 10 || s[2] != '.' || s[5] != '.') return null
    // A non-numeric part or an impossible date such as 31.02.2023 throws, and that becomes null.
    return runCatching {
        LocalDate.of(
            s.substring(6, 10).toInt(),
            s.substring(3, 5).toInt(),
            s.substring(0, 2).toInt(),
        )
    }.getOrNull()
}

fun parseDdMmYyyyToEpochMilli(raw: String, zone: ZoneId = ZoneId.systemDefault()): Long? {
    val d = parseDdMmYyyyToLocalDate(raw) ?: return null
    // Midnight at the start of that day in [zone], so the same text gives different millis in
    // different zones.
    return d.atStartOfDay(zone).toInstant().toEpochMilli()
}

/** Day-of-month bounds by month (Feb = 29 so leap years work). */
private fun maxDayUpperBoundForMonth(month: Int): Int = when (month) {
    // Only an upper bound; 29.02 in a non-leap year is rejected once the year digits are complete.
    2 -> 29
    4, 6, 9, 11 -> 30
    else -> 31
}

/**
 * Validates a digits-only date buffer (at most 8 digits) for progressive typing.
 * - Day: two digits must be 01–31
 * - Month: tens digit 0–1; after second month digit, 01–12 and the day must fit the month
 * - Year: digits only; YYYY in 1900..2100; YY as +2000 (same shortcut as [formatDateDigitsToDisplay])
 */
fun isValidDateDigitBuffer(d: String): Boolean {
    if (d.isEmpty()) return true
    if (d.length > 8) return false
    if (!d.all { it.isDigit() }) return false

    if (d.length >= 2) {
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        if (day !in 1..31) return false
    }
    if (d.length >= 3) {
        val tensMonth = d[2]
        // Rejects a month tens digit above 1 as soon as it is typed, before the second month digit
        // arrives.
        if (tensMonth !in '0'..'1') return false
    }
    if (d.length >= 4) {
        val month = d.substring(2, 4).toIntOrNull() ?: return false
        if (month !in 1..12) return false
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        if (day > maxDayUpperBoundForMonth(month)) return false
    }
    if (d.length == 6) {
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        val month = d.substring(2, 4).toIntOrNull() ?: return false
        val yy = d.substring(4, 6).toIntOrNull() ?: return false
        // Checks the date as 20YY, the same year the shortcut will produce, so 290223 (29.02.2023)
        // is refused.
        return runCatching { LocalDate.of(yy + 2000, month, day) }.isSuccess
    }
    if (d.length == 8) {
        val day = d.substring(0, 2).toIntOrNull() ?: return false
        val month = d.substring(2, 4).toIntOrNull() ?: return false
        val year = d.substring(4, 8).toIntOrNull() ?: return false
        if (year !in 1900..2100) return false
        return runCatching { LocalDate.of(year, month, day) }.isSuccess
    }
    // Five or seven digits mean the year is still being typed and stays unchecked.
    return true
}

private fun progressiveDateDigits(d: String): String = buildString {
    d.forEachIndexed { i, c ->
        if (i == 2 || i == 4) append('.')
        append(c)
    }
}

/**
 * [allowSixDigitShortcut] is true when the user is not deleting (digit count did not shrink).
 * When they are deleting, set false so 6 digits are not auto-expanded to DDMMYYYY.
 */
private fun formatDateDigitsToDisplay(digitsRaw: String, allowSixDigitShortcut: Boolean): String {
    val d = digitsRaw.filter { it.isDigit() }.take(8)
    if (d.isEmpty()) return ""
    return when {
        d.length <= 5 -> progressiveDateDigits(d)
        d.length == 6 -> {
            if (!allowSixDigitShortcut) {
                progressiveDateDigits(d)
            } else {
                val dd = d.substring(0, 2)
                val mm = d.substring(2, 4)
                val y2 = d.substring(4, 6)
                // For example, "010124" becomes "01.01.2024".
                val y = 2000 + (y2.toIntOrNull() ?: 0)
                val day = dd.toIntOrNull() ?: 1
                val month = mm.toIntOrNull() ?: 1
                if (runCatching { LocalDate.of(y, month, day) }.isSuccess) {
                    "$dd.$mm.${String.format(Locale.US, "%04d", y)}"
                } else {
                    progressiveDateDigits(d)
                }
            }
        }
        d.length == 7 -> {
            val dd = d.substring(0, 2)
            val mm = d.substring(2, 4)
            val yyyy = d.substring(4, 7)
            "$dd.$mm.$yyyy"
        }
        else -> {
            val dd = d.substring(0, 2)
            val mm = d.substring(2, 4)
            val yyyy = d.substring(4, 8)
            "$dd.$mm.$yyyy"
        }
    }
}

/**
 * Keeps digits, inserts dots, and fixes caret placement.
 * Progressive dots apply while typing and deleting. The 6-digit → DDMMYYYY shortcut applies only when the digit count
 * did not decrease, so backspace behaves normally from a full [dd.mm.yyyy] value.
 */
fun formatDdMmYyyyInput(
    previous: TextFieldValue,
    newValue: TextFieldValue,
): TextFieldValue {
    val previousDigitCount = previous.text.count { it.isDigit() }
    val digitsBuffer = newValue.text.filter { it.isDigit() }.take(8)
    val isDeleting = digitsBuffer.length < previousDigitCount
    // Deletions skip validation, so the user can always back out of any buffer.
    if (!isDeleting && digitsBuffer.isNotEmpty() && !isValidDateDigitBuffer(digitsBuffer)) {
        return previous
    }
    val formatted = formatDateDigitsToDisplay(digitsBuffer, allowSixDigitShortcut = !isDeleting)
    if (formatted.isEmpty() && digitsBuffer.isNotEmpty()) return previous

    val caretInRaw = newValue.selection.min.coerceIn(0, newValue.text.length)
    // The caret is tracked as a digit count, so inserted or removed dots do not move it.
    val digitsBeforeCaretRaw = newValue.text.take(caretInRaw).count { it.isDigit() }
    val digitsInFormatted = formatted.count { it.isDigit() }
    val effectiveCaretDigitIndex: Int = when {
        isDeleting -> minOf(digitsBeforeCaretRaw, digitsInFormatted)
        // After the six-digit shortcut expands to eight digits, the caret goes to the end of the
        // year.
        digitsBuffer.length == 6 && digitsInFormatted == 8 -> digitsInFormatted
        else -> minOf(digitsBeforeCaretRaw, digitsInFormatted)
    }

    val caretPos = caretPosAfterNthDigit(formatted, effectiveCaretDigitIndex)
    return TextFieldValue(formatted, selection = TextRange(caretPos))
}

/** Index in [formatted] immediately after the [digitCount]-th digit (1-based), stepping past a dot right after it if present. */
private fun caretPosAfterNthDigit(formatted: String, digitCount: Int): Int {
    if (digitCount <= 0) return 0
    var seen = 0
    var i = 0
    while (i < formatted.length) {
        if (formatted[i].isDigit()) {
            seen++
            if (seen >= digitCount) {
                var pos = i + 1
                // Stepping past a following dot puts the next typed digit after it.
                if (pos < formatted.length && formatted[pos] == '.') pos++
                return pos
            }
        }
        i++
    }
    return formatted.length
}
