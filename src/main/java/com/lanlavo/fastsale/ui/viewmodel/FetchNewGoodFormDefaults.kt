/*
 * Makes three API calls in turn for the goods code, VAT groups and measures a new-good form needs,
 * and returns them together as one Triple, or null if any call fails.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.MeasureOptionDTO
import com.lanlavo.fastsale.data.model.NextGoodsCodeDTO
import com.lanlavo.fastsale.data.model.VatGroupDTO

internal suspend fun OrdersViewModel.fetchNewGoodFormDefaults():
    Triple<
        NextGoodsCodeDTO,
        List<VatGroupDTO>,
        List<MeasureOptionDTO>,
    >? {
    val nextR = api.getNextGoodsCode()
    val vatR = api.getVatGroups()
    val measuresR = api.getMeasures()
    // Only the goods code must have a body; an empty VAT or measures body becomes an empty list
    // below.
    if (!nextR.isSuccessful || nextR.body() == null || !vatR.isSuccessful || !measuresR.isSuccessful) {
        return null
    }
    val nextEffective = nextR.body()!!
    val vatEffective = vatR.body() ?: emptyList()
    val measuresEffective = measuresR.body() ?: emptyList()
    return Triple(nextEffective, vatEffective, measuresEffective)
}
