package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavo.fastsale.data.model.GoodsGroupDTO

// Lazy list item content that renders one goods group row with its item count.
internal class ItemPickerGroupRowContent(
    private val items: List<Any?>,
    private val allItems: List<Any?>,
    private val itemGroups: List<Any?>,
    private val stockFilterItems: Map<Any?, Any?>,
    private val filterByStock: Boolean,
    private val groupStack: MutableState<Any?>,
    private val searchQuery: MutableState<Any?>,
    private val selectedItem: MutableState<Any?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Unchecked cast: only indices holding a GoodsGroupDTO may reach here, or this throws
        // ClassCastException.
        val dto = items[index] as GoodsGroupDTO
        // The count is taken from allItems, not items, so it does not depend on which rows are
        // currently listed.
        val count = itemPickerCountInBranch(dto, allItems, itemGroups, stockFilterItems, filterByStock)
        // The click handler is remembered per dto, so recomposition reuses it until the group
        // changes.
        GroupRow(
            name = dto.name,
            count = count,
            onClick = remember(dto) { ItemPickerGroupSelection(dto, groupStack, searchQuery, selectedItem) },
        )
    }
}
