/*
 * Checks that OfflineMasterDataCache stores a downloaded sync pack and reads it back in the shapes
 * the offline screens use: items, partners, stock totals, stock per lot and active price rules. It
 * also checks that the open-debt sum for a partner counts only overdue sales. Each test starts
 * from OfflineTestSupport.freshContext, so no database or cache state carries over from another
 * test. Each read is asserted against what applySyncPack or writeOpenDebts stored just before it.
 */
package com.lanlavo.fastsale.data.local.offline

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.pricing.OfflinePriceRuleInterpreter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineMasterDataCacheTest {

    /**
     * One object's pack built so that each read has a case to check. Good 7 has three stock rows
     * across two lots, 2.0 + 3.0 + 4.0 = 9.0. Good 8 has a near-zero row. There are three price
     * rules, and the third has a blank formula.
     */
    private val pack = OfflineSyncPackDTO(
        ok = true,
        objectId = 1,
        items = listOf(ItemDTO(id = 7, name = "Мляко", vatRatePercent = 20.0)),
        partners = listOf(PartnerDTO(id = 3, company = "Клиент ООД")),
        store = listOf(
            // Two rows of one lot add up; the second lot stays apart.
            StoreDTO(objectId = 1, goodId = 7, quantity = 2.0, price = 1.5, lot = "A1", lotId = 11),
            StoreDTO(objectId = 1, goodId = 7, quantity = 3.0, price = 1.5, lot = "A1", lotId = 11),
            StoreDTO(objectId = 1, goodId = 7, quantity = 4.0, price = 1.6, lot = "B2", lotId = 12),
            StoreDTO(objectId = 1, goodId = 8, quantity = 0.0001),
        ),
        priceRules = listOf(
            OfflinePriceRuleDTO(1, "отстъпка", "IF PARTNERID = 3 THEN DISCOUNT = 10", 1),
            OfflinePriceRuleDTO(2, "по склад", "IF STOCK < 5 THEN PRICE = PRICE * 2", 2),
            OfflinePriceRuleDTO(3, "празна", " ", 3),
        ),
    )

    @Test
    fun syncPackIsWrittenAndReadBack() = runBlocking(Dispatchers.IO) {
        val context = OfflineTestSupport.freshContext()
        OfflineMasterDataCache.applySyncPack(context, pack)

        assertEquals(listOf("Мляко"), OfflineMasterDataCache.readItems(context).map { it.name })
        assertEquals("Клиент ООД", OfflineMasterDataCache.readPartners(context).single().company)
        // A quantity that rounds to zero is no stock.
        assertEquals(mapOf(7 to 9.0), OfflineMasterDataCache.readStoreMap(context))
        // Lot A1 sums its rows, 2.0 + 3.0 = 5.0, and B2 keeps 4.0, so the lots add up to the 9.0
        // in the store map.
        val lots = OfflineMasterDataCache.readStoreLotsByItem(context).getValue(7)
        assertEquals(mapOf("A1" to 5.0, "B2" to 4.0), lots.associate { it.lot to it.quantity })
        // Expected to be true here because the map passed in equals the totals just read back.
        assertTrue(OfflineMasterDataCache.verifyStoreAgainstExpected(context, mapOf(7 to 9.0)))
        // The blank formula is dropped on read; the live one stays cached but is not prepared offline.
        assertEquals(listOf(1, 2), OfflineMasterDataCache.readActivePriceRules(context).map { it.id })
        // evaluate runs on rules that applySyncPack made ready, with no prepare call in the test.
        // Rule 1 matches partner 3. Rule 2 would double 1.5 to 3.0 if it ran, so the unchanged
        // price shows it was left out.
        val evaluation = OfflinePriceRuleInterpreter.evaluate(
            OfflinePriceRuleInterpreter.Row(operationType = 2, goodId = 7, partnerId = 3, objectId = 1, price = 1.5, qtty = 1.0)
        )
        assertEquals(listOf("отстъпка"), evaluation.appliedRules.map { it.name })
        // DISCOUNT = 10 sets the discount, not the price, so the price stays at the row's 1.5.
        assertEquals(1.5, evaluation.price, 1e-9)
    }

    @Test
    fun openDebtsOverdueSumCountsOnlySalesPastTheirDueDate() {
        val context = OfflineTestSupport.freshContext()
        OfflineMasterDataCache.writeOpenDebts(
            context,
            listOf(
                com.lanlavo.fastsale.data.model.LocalOpenDebt(3, 2, 10, 40.0, date = "2020-01-01"),
                com.lanlavo.fastsale.data.model.LocalOpenDebt(3, 2, 11, 15.0, date = "2999-01-01"),
                com.lanlavo.fastsale.data.model.LocalOpenDebt(3, 1, 12, 99.0, date = "2020-01-01"),
                com.lanlavo.fastsale.data.model.LocalOpenDebt(3, 26, 13, 5.0, date = "01.02.2020"),
            )
        )
        // 45.0 is 40.0 + 5.0. The row dated 2999 is not yet due, and the row whose second argument
        // is 1 is left out. The row written with a day-first date still counts.
        assertEquals(45.0, OfflineMasterDataCache.unpaidDocumentsSumForPartner(context, 3), 1e-9)
    }
}
