/*
 * Checks parseQtyExpression, which evaluates a quantity expression to a Double or null. It also
 * checks acceptQtyInput, which takes the current and proposed keypad text and returns the
 * normalised text, or null when the keystroke is refused.
 */
package com.lanlavo.fastsale.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QtyExpressionTest {

    @Test
    fun expressionsFollowOperatorPrecedence() {
        assertEquals(27.0, parseQtyExpression("2*12+3")!!, 1e-9)
        assertEquals(1.5, parseQtyExpression("3/2")!!, 1e-9)
        // Spaces are ignored and a comma counts as a decimal point: 1.5 + 0.75 = 2.25.
        assertEquals(2.25, parseQtyExpression(" 1,5 + 0.75 ")!!, 1e-9)
        assertEquals(-4.0, parseQtyExpression("-2*2")!!, 1e-9)
        // Multiplication binds first: 10 - (2*2) = 6, not 16.
        assertEquals(6.0, parseQtyExpression("10-2*2")!!, 1e-9)
    }

    @Test
    fun malformedExpressionsGiveNull() {
        // Division by zero also yields null instead of an infinite value.
        listOf("", "  ", "2+", "*3", "1..5", "2//3", "abc", "5/0", "1.2.3").forEach {
            assertNull("'$it'", parseQtyExpression(it))
        }
    }

    @Test
    fun keypadInputIsNormalisedOrRejected() {
        // Limits are 4 integer digits and 2 fraction digits; the proposed text is always the
        // current text plus the new key.
        fun accept(cur: String, add: String, decimal: Boolean = true) =
            acceptQtyInput(cur, cur + add, decimal, maxIntegerDigits = 4, maxFractionDigits = 2)

        assertEquals("12+", accept("12", "+"))
        // A second operator replaces the first.
        assertEquals("12*", accept("12+", "*"))
        assertEquals("0.", accept("", "."))
        assertEquals("1.", accept("1", ","))
        // A lone zero after an operator is replaced by the next digit instead of forming "07".
        assertEquals("3+7", accept("3+0", "7"))
        assertEquals("-", accept("", "-"))
        // Empty input may start with a minus sign but not with a plus.
        assertNull(accept("", "+"))
        assertNull(accept("1.5", "."))
        assertNull(accept("1", ".", decimal = false))
        assertNull(accept("1234", "5"))
        // "1.25" already holds the 2 fraction digits allowed, so a third is refused.
        assertNull(accept("1.25", "1"))
        assertNull(accept("12", "x"))
    }
}
