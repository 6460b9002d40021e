/*
 * Zero-argument action that passes its stored partner to the selection callback.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.PartnerDTO

internal class SelectPartnerAction(
    private val onPartnerSelected: (PartnerDTO) -> Unit,
    private val partner: PartnerDTO
) : () -> Unit {
    override fun invoke() {
        onPartnerSelected(partner)
    }
}
