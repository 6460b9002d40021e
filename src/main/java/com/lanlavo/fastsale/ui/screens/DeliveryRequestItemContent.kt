/*
 * Renders one row of a lazy list of delivery request documents. It reads the item at the given
 * index, works out from the screen state whether searching is possible and what quantities were
 * requested, and passes these with a picker callback to DeliveryRequestDocumentCard. The callback
 * is a RowPickerAction built from the document flags, view model, context and picker state
 * holders. It is stored in the composition and rebuilt only when one of those inputs changes. The
 * row body may be skipped when neither the scope nor the index changed.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanlavo.fastsale.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastsale.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

class DeliveryRequestItemContent(
    val items: List<Any?>,
    val deliveredQtyByGoodId: Map<Int, Double>,
    val itemsById: Map<Int, Any?>,
    val isTransferDoc: Boolean,
    val refQtyLineLabel: String,
    val isStornoCreditDoc: Boolean,
    val viewModel: OrdersViewModel,
    val context: Context,
    val stornoLotsFlow: Boolean,
    val pickerInitialItemId: MutableState<Int?>,
    val replaceRowIndexAfterPicker: MutableState<Int?>,
    val showItemPicker: MutableState<Boolean>,
    val isPurchaseDoc: Boolean,
    val state: State<NewOrderUiState>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Low bits track whether the scope changed, the next bits whether the index changed
        var dirty = changed
        // If the caller left the scope bits unset, the composer decides: 4 means the scope
        // changed, 2 means it is the same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for the index: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Example: with the scope unchanged (2), the index unchanged (16), the caller's bit 128
        // set and bit 0 clear, the masked value is 146, so the row may be skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every item in the list must be a DeliveryRequestDocUi, or this cast throws.
            val ui = items[index] as DeliveryRequestDocUi
            composer.startReplaceGroup(-1821338838)
            sourceInformation(composer, "CN(doc)*3141@141417L4945,3129@140673L5715:OrderDocumentScreen.kt#aqcxz4")
            val deliveredUsedByGood = deliveredQtyByGoodId
            val requestedByGood = state.value.requestComparisonQtyByGoodId
            // Transfer documents need a destination location before searching is allowed, and
            // other documents need a selected partner.
            val canSearch = if (isTransferDoc) (state.value.transferDestinationLocation != null) else (state.value.selectedPartner != null)
            val isStandaloneUnlink = !isStornoCreditDoc
            sourceInformationMarkerStart(composer, -1305655817, "CC(remember):OrderDocumentScreen.kt#9igjgp")
            // Any change among the captured values marks the stored callback as stale, so the card
            // never calls an action holding outdated state holders or flags.
            val invalid = composer.changed(isStornoCreditDoc) or composer.changedInstance(viewModel) or
                composer.changedInstance(context) or composer.changed(stornoLotsFlow) or
                composer.changed(pickerInitialItemId) or composer.changed(replaceRowIndexAfterPicker) or
                composer.changed(showItemPicker) or composer.changed(isPurchaseDoc) or
                composer.changed(isTransferDoc) or composer.changed(state) or
                composer.changedInstance(itemsById)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, which is the case on the first
            // composition of this row.
            if (invalid || remembered === Composer.Empty) {
                remembered = RowPickerAction(isStornoCreditDoc, viewModel, context, stornoLotsFlow, isPurchaseDoc, isTransferDoc, itemsById, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, state)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onRequestPickerItem = remembered as (Any?) -> Unit
            sourceInformationMarkerEnd(composer)
            DeliveryRequestDocumentCard(ui, deliveredUsedByGood, requestedByGood, itemsById, canSearch, refQtyLineLabel, isStandaloneUnlink, onRequestPickerItem, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the previously composed card unchanged.
            composer.skipToGroupEnd()
        }
    }
}
