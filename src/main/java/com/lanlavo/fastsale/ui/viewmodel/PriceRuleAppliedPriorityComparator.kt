/*
 * Sorts applied price-rule entries by ascending priority with compareValues; equal priorities
 * compare as zero, so a stable sort keeps their input order.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.PriceRuleAppliedDTO
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Сортиране по приоритет (същото като [compareBy] { it.priority }). */
private class PriceRuleAppliedPriorityComparator : Comparator<PriceRuleAppliedDTO> {
    override fun compare(a: PriceRuleAppliedDTO, b: PriceRuleAppliedDTO): Int =
        compareValues(a.priority, b.priority)
}
