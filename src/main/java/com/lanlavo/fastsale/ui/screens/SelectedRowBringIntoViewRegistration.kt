/*
 * Records a row's bring-into-view requester in a shared map keyed by row index; calling again for
 * the same index replaces the earlier requester.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Registers a row's [BringIntoViewRequester] under its index. */
private class SelectedRowBringIntoViewRegistration(
    private val selectedRowBringIntoView: MutableMap<Int, BringIntoViewRequester>,
    private val index: Int,
    private val rowBringIntoView: BringIntoViewRequester,
) : () -> Unit {
    override fun invoke() {
        selectedRowBringIntoView[index] = rowBringIntoView
    }
}
