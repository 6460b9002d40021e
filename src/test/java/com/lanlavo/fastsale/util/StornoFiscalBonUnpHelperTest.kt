/*
 * Checks that a storno form's verificationUnp assembles an UNP from the device number, operator
 * number and sale number. It also checks how StornoFiscalBonUnpHelper compares that UNP with the
 * stored one and parses a stored UNP into its parts.
 */
package com.lanlavo.fastsale.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StornoFiscalBonUnpHelperTest {

    /**
     * All receipt fields are fixed; only the operator, the sale number and the stored UNP vary
     * between cases.
     */
    private fun form(operator: String, saleNumber: String, storedUnp: String) = StornoFiscalBonFormData(
        receiptNumber = "12",
        reason = StornoFiscalBonReason.RETURN,
        receiptDateTime = "05.03.2025 14:20:11",
        fiscalMemoryNumber = "36123456",
        fiscalDeviceNumber = "dy123456",
        operatorNumber = operator,
        saleNumber = saleNumber,
        storedUnp = storedUnp,
    )

    @Test
    fun verificationUnpIsBuiltFromTheFieldsAndComparedWithTheStoredOne() {
        val matching = form(operator = "1", saleNumber = "17", storedUnp = "DY123456-0001-0000017")
        // The device number is upper-cased, operator "1" is padded to 4 digits as "0001", and sale
        // "17" is padded to 7 digits as "0000017".
        assertEquals("DY123456-0001-0000017", matching.verificationUnp())
        assertTrue(StornoFiscalBonUnpHelper.unpMatchesForStorno(matching.storedUnp, matching.verificationUnp()))
        assertEquals("0001", StornoFiscalBonUnpHelper.parseUnp(matching.storedUnp)?.operator)

        val otherOperator = form(operator = "2", saleNumber = "17", storedUnp = "DY123456-0001-0000017")
        // Operator 2 yields DY123456-0002-0000017, which differs from the stored UNP in the
        // operator part.
        assertFalse(StornoFiscalBonUnpHelper.unpMatchesForStorno(otherOperator.storedUnp, otherOperator.verificationUnp()))

        // A missing part or a sale number that is not a number gives no UNP to check against.
        assertEquals("", form(operator = "", saleNumber = "17", storedUnp = "").verificationUnp())
        assertEquals("", form(operator = "1", saleNumber = "17a", storedUnp = "").verificationUnp())
        // Operator and sale parts that are not padded to their full width do not parse.
        assertNull(StornoFiscalBonUnpHelper.parseUnp("DY123456-1-17"))
    }
}
