/*
 * Adds or removes a group's code in the shared set of expanded codes.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.model.PartnersGroupDTO

internal class ToggleGroupExpanded(
    private val isExpanded: Boolean,
    private val group: PartnersGroupDTO,
    private val expandedCodes: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        expandedCodes.value = expandedCodes.value.let {
            // Set plus and minus build a new set, so the assignment replaces the state value;
            // adding a code already present or removing an absent one changes nothing.
            if (isExpanded) it - group.code else it + group.code
        }
    }
}
