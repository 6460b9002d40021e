package com.lanlavo.fastsale.util

/*
 * Количество като израз от клавиатурата за количество: числа с + - * / (напр. "2*12+3"),
 * десетичен знак "." или ",".
 */

private const val QTY_OPERATORS = "+-*/"

/**
 * The value of a quantity expression; `*` and `/` bind before `+` and `-`, and a number may carry
 * a leading sign. Null for blank or malformed text (e.g. "2+", "1..5"), division by zero or an
 * infinite result.
 */
fun parseQtyExpression(text: String): Double? {
    val s = text.replace(',', '.').filterNot { it.isWhitespace() }
    if (s.isEmpty()) return null
    var pos = 0

    fun number(): Double? {
        var sign = 1.0
        while (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
            if (s[pos] == '-') sign = -sign
            pos++
        }
        val start = pos
        while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
        val digits = s.substring(start, pos)
        if (digits.isEmpty() || digits == "." || digits.count { it == '.' } > 1) return null
        return digits.toDouble() * sign
    }

    fun term(): Double? {
        var value = number() ?: return null
        while (pos < s.length && (s[pos] == '*' || s[pos] == '/')) {
            val op = s[pos++]
            val rhs = number() ?: return null
            value = if (op == '*') value * rhs else {
                if (rhs == 0.0) return null
                value / rhs
            }
        }
        return value
    }

    var total = term() ?: return null
    while (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
        val op = s[pos++]
        val rhs = term() ?: return null
        total = if (op == '+') total + rhs else total - rhs
    }
    if (pos != s.length || !total.isFinite()) return null
    return total
}

/**
 * Checks a keypad or typed edit of a quantity expression and returns the text to keep, or null
 * to reject it. "," becomes "."; an operator typed right after another replaces it ("2+" then
 * "*" gives "2*"); a number that starts with "." gets a leading zero and a leading zero before a
 * digit is dropped. Only a leading "-" may start the text; each number keeps at most
 * [maxIntegerDigits] whole and [maxFractionDigits] decimal digits, and decimals only when
 * [allowDecimal].
 */
fun acceptQtyInput(
    current: String,
    candidate: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int,
    maxFractionDigits: Int,
): String? {
    val cur = current.replace(',', '.')
    var text = candidate.replace(',', '.')
    if (text.any { !it.isDigit() && it != '.' && it !in QTY_OPERATORS }) return null
    // A second operator right after one replaces it.
    if (text.length == cur.length + 1 && text.startsWith(cur) &&
        text.last() in QTY_OPERATORS && cur.lastOrNull()?.let { it in QTY_OPERATORS } == true
    ) {
        text = cur.dropLast(1) + text.last()
    }
    if (text.isEmpty()) return text
    if (text.first() in QTY_OPERATORS && text.first() != '-') return null
    val out = StringBuilder()
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c in QTY_OPERATORS) {
            // Two operators in a row (other than the replacement above) are rejected.
            if (i > 0 && text[i - 1] in QTY_OPERATORS) return null
            out.append(c)
            i++
            continue
        }
        var end = i
        while (end < text.length && text[end] !in QTY_OPERATORS) end++
        var number = text.substring(i, end)
        if ('.' in number && !allowDecimal) return null
        if (number.count { it == '.' } > 1) return null
        if (number.startsWith('.')) number = "0$number"
        if (number.length > 1 && number[0] == '0' && number[1].isDigit()) number = number.drop(1)
        val whole = number.substringBefore('.')
        val fraction = if ('.' in number) number.substringAfter('.') else ""
        if (whole.length > maxIntegerDigits || fraction.length > maxFractionDigits) return null
        out.append(number)
        i = end
    }
    return out.toString()
}
