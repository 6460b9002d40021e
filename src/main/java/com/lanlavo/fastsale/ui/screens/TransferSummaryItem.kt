/*
 * Renders one summary card in a lazy list from a map entry that pairs a document number with its
 * operations, and wires the card's click to that document's detail screen.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.OperationDTO

class TransferSummaryItem(
    private val items: List<Map.Entry<*, *>>,
    private val navController: NavController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The key is cast to Number and truncated to Int, so 12L becomes 12; a key that is not a
        // Number throws.
        val (docNum, operations) = items[index].let { entry ->
            (entry.key as Number).toInt() to entry.value as List<OperationDTO>
        }
        // Remembered per controller and document number, so the same click handler survives
        // recompositions.
        val onClick = remember(navController, docNum) { NavigateToTransferDetail(navController, docNum) }
        TransferRequestSummaryCard(docNum, operations, onClick)
    }
}
