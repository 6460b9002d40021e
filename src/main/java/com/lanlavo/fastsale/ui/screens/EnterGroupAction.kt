/*
 * Drills into a group: it appends the group to the group stack, then resets the search text and
 * the selected item.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.ItemDTO

internal class EnterGroupAction(
    private val group: GoodsGroupDTO,
    private val groupStack: MutableState<List<GoodsGroupDTO>>,
    private val searchQuery: MutableState<String>,
    private val selectedItem: MutableState<ItemDTO?>
) : () -> Unit {
    override fun invoke() {
        val state = groupStack
        // List plus builds a new list rather than changing the current one, and nothing here stops
        // the same group from being appended twice.
        setGroupStack(state, groupStackValue(state) + group)
        setSearchQuery(searchQuery, "")
        setSelectedItem(selectedItem, null)
    }
}
