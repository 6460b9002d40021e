/*
 * Checks OfflinePriceRuleInterpreter, which runs price-rule formulas against one document row.
 * Rules are prepared with prepareClassicRules, then evaluate applies the matching ones in priority
 * order to the row's price, quantity and discount. The result names the rules applied and any stop
 * message. The prepared rules are held by the interpreter object, so @After clears them to keep
 * tests apart.
 */
package com.lanlavo.fastsale.pricing

import com.lanlavo.fastsale.pricing.OfflinePriceRuleInterpreter.OfflinePriceRuleDef
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflinePriceRuleInterpreterTest {

    /**
     * Price 10, quantity 12, group VIP and nothing unpaid; each test changes only what its rule
     * reads.
     */
    private val row = OfflinePriceRuleInterpreter.Row(
        operationType = 2, goodId = 7, partnerId = 3, objectId = 1,
        price = 10.0, qtty = 12.0, partnerGroup = "VIP", unpaidDocumentsSum = 0.0,
    )

    @After
    fun clear() = OfflinePriceRuleInterpreter.invalidatePreparedClassicRules()

    @Test
    fun appliesMatchingRulesInPriorityOrder() {
        OfflinePriceRuleInterpreter.prepareClassicRules(
            listOf(
                // Priority 2 runs after priority 1 and sees the price it left.
                OfflinePriceRuleDef(2, "round", "PRICE = ROUND(PRICE * 0.95, 2)", 2),
                OfflinePriceRuleDef(1, "vip", "IF partnergroup = 'vip' AND QTTY >= 10 THEN PRICE = PRICE - 1; DISCOUNT = 5", 1),
                OfflinePriceRuleDef(3, "other", "IF GOODID IN (1, 2) THEN PRICE = 1", 3),
            )
        )
        // vip runs first: 'vip' matches VIP regardless of case and 12 >= 10, so the price becomes
        // 10 - 1 = 9 with discount 5. round then gives 9 * 0.95 = 8.55. other does not run, since
        // good 7 is not in (1, 2).
        val result = OfflinePriceRuleInterpreter.evaluate(row)
        assertEquals(8.55, result.price, 1e-9)
        assertEquals(5.0, result.discount, 1e-9)
        assertEquals(listOf("vip", "round"), result.appliedRules.map { it.name })
        assertNull(result.stopMessage)
    }

    @Test
    fun stopEndsEvaluationAndBadFormulasAreLeftOut() {
        OfflinePriceRuleInterpreter.prepareClassicRules(
            listOf(
                OfflinePriceRuleDef(1, "broken", "IF PRICE > THEN PRICE = 1", 1),
                OfflinePriceRuleDef(2, "unknown", "PRICE = BONUS", 1),
                OfflinePriceRuleDef(3, "debt", "IF UNPAID > 0 THEN STOP 'Просрочени задължения'", 2),
                OfflinePriceRuleDef(4, "after", "QTTY = 1", 3),
            )
        )
        // The two bad formulas are dropped at prepare time, and debt does not match with nothing
        // unpaid. Only after runs, setting the quantity to 1.
        val clean = OfflinePriceRuleInterpreter.evaluate(row)
        assertEquals(listOf("after"), clean.appliedRules.map { it.name })
        assertEquals(1.0, clean.qtty, 1e-9)

        // With 25 unpaid, debt stops evaluation with its message before after can run, so the
        // quantity stays 12.
        val stopped = OfflinePriceRuleInterpreter.evaluate(row.copy(unpaidDocumentsSum = 25.0))
        assertEquals("Просрочени задължения", stopped.stopMessage)
        assertEquals(12.0, stopped.qtty, 1e-9)
    }

    @Test
    fun roundTakesAHalfUp() {
        OfflinePriceRuleInterpreter.prepareClassicRules(listOf(OfflinePriceRuleDef(1, "round", "PRICE = ROUND(PRICE / 4, 0)", 1)))
        // 10 / 4 is 2.5 exactly, which goes up to 3, not to the even 2.
        assertEquals(3.0, OfflinePriceRuleInterpreter.evaluate(row).price, 1e-9)
    }

    @Test
    fun liveMarkersAreWholeWords() {
        assertTrue(LivePriceRuleMarkers.isLiveFormula("IF stock < 5 THEN PRICE = PRICE * 1.1"))
        // STOCKS contains STOCK only inside a longer word, so this formula is not live.
        assertFalse(LivePriceRuleMarkers.isLiveFormula("IF GOODSGROUP = 'STOCKS' THEN PRICE = 1"))
    }
}
