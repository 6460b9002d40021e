package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi

// Small accessors that read and write the Compose state values used by the sale item search report screen.

private fun currentPhase(
    state: androidx.compose.runtime.MutableState<SaleItemSearchPhase>,
): SaleItemSearchPhase = state.value

private fun partners(
    state: androidx.compose.runtime.MutableState<List<PartnerDTO>>,
): List<PartnerDTO> = state.value

private fun partnerGroups(
    state: androidx.compose.runtime.MutableState<List<PartnersGroupDTO>>,
): List<PartnersGroupDTO> = state.value

/**
 * Reading .value from a composable registers that composable as a reader, so it recomposes when
 * this flag changes. The other getters here behave the same way.
 */
private fun showPartnerDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

/**
 * Each dialog flag is written on its own, and nothing here closes the other dialogs when one
 * opens. Any such rule must be kept by the callers.
 */
private fun setShowPartnerDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun showGroupDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowGroupDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun selectedPartner(
    state: androidx.compose.runtime.MutableState<PartnerDTO?>,
): PartnerDTO? = state.value

private fun searchText(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value

/**
 * Reads intValue rather than value, so the Int is not boxed on each read.
 */
private fun selectedIndex(
    state: androidx.compose.runtime.MutableIntState,
): Int = state.intValue

/**
 * Returns null when no item is selected, and callers must handle that case.
 */
private fun selectedItem(
    state: androidx.compose.runtime.MutableState<ItemDTO?>,
): ItemDTO? = state.value

private fun barcode(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value

private fun showItemDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowItemDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun showConfirmDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowConfirmDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun reason(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value

private fun stornoPicks(
    state: androidx.compose.runtime.MutableState<List<StornoCreditSalePickUi>>,
): List<StornoCreditSalePickUi> = state.value

private fun saleDocuments(
    state: androidx.compose.runtime.MutableState<List<SaleDocumentMetaDTO>>,
): List<SaleDocumentMetaDTO> = state.value

private fun showSaleDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowSaleDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun comment(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value
