/*
 * Sorts partners by company using compareValues, the same logic as the Bulstat comparator.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.PartnerDTO

class PartnerCompanyComparator : Comparator<PartnerDTO> {
    override fun compare(a: PartnerDTO, b: PartnerDTO): Int {
        return compareValues(a.company, b.company)
    }
}
