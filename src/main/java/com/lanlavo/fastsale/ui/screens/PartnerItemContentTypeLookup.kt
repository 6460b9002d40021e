/*
 * Turns a per-partner content-type function into an index-based lookup by reading items[index]. An
 * out-of-range index throws.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.PartnerDTO

@androidx.compose.runtime.Immutable
internal class PartnerItemContentTypeLookup(
    private val contentType: Function1<PartnerDTO, Any?>,
    private val items: List<PartnerDTO>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) =
        contentType(items[index])
}
