/*
 * Orders partners by their company value via compareValues, so null companies sort first.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.PartnerDTO

class BulstatPartnerCompanyComparator : Comparator<PartnerDTO> {
    override fun compare(a: PartnerDTO, b: PartnerDTO): Int {
        return compareValues(a.company, b.company)
    }
}
