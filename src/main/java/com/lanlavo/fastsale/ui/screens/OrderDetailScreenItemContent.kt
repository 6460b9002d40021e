/*
 * Renders one order-detail row by index. The row's receipt template comes from the document flags,
 * and the row is numbered from 1.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.util.OrderReceiptFormatter

class OrderDetailScreenItemContent(
    private val items: List<Any>,
    private val isCreditNote: Boolean,
    private val isStorno: Boolean,
    private val isDelivery: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be an OperationDTO, or the cast throws.
        val item = items[index] as OperationDTO
        val numInList = index + 1
        // Credit note takes precedence when both flags are set; with neither set the row uses
        // SALE.
        val type = when {
            isCreditNote -> OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE
            isStorno -> OrderReceiptFormatter.ReceiptTemplateType.STORNO
            else -> OrderReceiptFormatter.ReceiptTemplateType.SALE
        }
        RowItem(numInList, item, isDelivery, type)
    }
}
