package com.lanlavo.fastsale.ui.screens

/**
 * Returns null for every partner, so all rows share one content type.
 */
@androidx.compose.runtime.Immutable
private object NullContentType :
    Function1<com.lanlavo.fastsale.data.model.PartnerDTO?, Nothing?> {
    override fun invoke(p1: com.lanlavo.fastsale.data.model.PartnerDTO?) = null
}
