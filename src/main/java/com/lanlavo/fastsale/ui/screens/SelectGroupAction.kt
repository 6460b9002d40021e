/*
 * Click action that selects a partner group: it records the selection, clears the search, applies
 * the group filter, closes the group dialog and moves focus.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

internal class SelectGroupAction(
    private val group: PartnersGroupDTO,
    private val onSearchChange: (String) -> Unit,
    private val onPartnerGroupFilterChange: (Int?) -> Unit,
    private val focusRequester: FocusRequester,
    private val selectedGroupId: MutableState<Int?>,
    private val showGroupTreeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Storing the id first lets GroupLabel mark this group with a check.
        selectedGroupId.value = group.id
        onSearchChange("")
        // The filter receives the same id that was just stored as the selection.
        onPartnerGroupFilterChange(group.id)
        showGroupTreeDialog.value = false
        focusRequester.requestFocus()
    }
}
