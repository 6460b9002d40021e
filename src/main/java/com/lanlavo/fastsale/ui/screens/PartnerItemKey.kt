/*
 * Turns a per-partner key function into an index-based key lookup by reading items[index]. The
 * returned key is never null.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.PartnerDTO

@androidx.compose.runtime.Immutable
internal class PartnerItemKey(
    private val key: Function1<PartnerDTO, Any>,
    private val items: List<PartnerDTO>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
