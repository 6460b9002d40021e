/*
 * Renders one goods group row in the item picker's lazy list: it counts the group's branch items
 * under the stock filter and, on click, enters the group through an action that shares the
 * picker's group stack, search query and selection state.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.ItemDTO

// Lazy list item content that renders one goods group row with its item count.
internal class ItemPickerGroupRowContent(
    private val items: List<Any?>,
    private val allItems: List<ItemDTO>,
    private val itemGroups: List<GoodsGroupDTO>,
    private val stockFilterItems: Map<Int, Double>,
    private val filterByStock: Boolean,
    private val groupStack: MutableState<List<GoodsGroupDTO>>,
    private val searchQuery: MutableState<String>,
    private val selectedItem: MutableState<ItemDTO?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws ClassCastException unless the index holds a GoodsGroupDTO.
        val dto = items[index] as GoodsGroupDTO
        val count = itemPickerCountInBranch(dto, allItems, itemGroups, stockFilterItems, filterByStock)
        // remember keyed on dto reuses one click action per group across recompositions.
        GroupRow(
            name = dto.name,
            count = count,
            onClick = remember(dto) { EnterGroupAction(dto, groupStack, searchQuery, selectedItem) },
        )
    }
}
