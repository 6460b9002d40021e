/*
 * Sorts applied price-rule entries by ascending priority with compareValues; equal priorities give
 * zero, so their relative order depends on the sort used.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.PriceRuleAppliedDTO
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Сортиране по приоритет (възходящо). */
internal class PriceRuleAppliedPriorityComparatorSecond : Comparator<PriceRuleAppliedDTO> {
    override fun compare(a: PriceRuleAppliedDTO, b: PriceRuleAppliedDTO): Int =
        compareValues(a.priority, b.priority)
}
