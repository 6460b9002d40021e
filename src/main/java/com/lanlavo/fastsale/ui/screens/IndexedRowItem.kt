/*
 * Renders one OperationDTO row of a lazy list by looking up the item and its line note at the
 * given index.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanlavo.fastsale.data.model.OperationDTO

class IndexedRowItem(
    private val items: List<OperationDTO>,
    private val noteLayout: TransferRequestDetailNoteLayout
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Row numbers count from 1, so index 0 shows as 1; getOrNull passes a null note when the
        // layout holds fewer notes than rows.
        RowItem(
            n = index + 1,
            dto = dto,
            lineNote = noteLayout.lineNotePerRow.getOrNull(index)
        )
    }
}
