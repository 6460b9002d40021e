package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.ui.viewmodel.DeliveryRequestDocUi

/**
 * A delivery request (or customer order) of the partner with its lines, as DeliveryRequestItemContent
 * calls it with the composer of its list item: a line swiped left goes to [onRequestPickerItem].
 */
@Suppress("FunctionName", "UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun DeliveryRequestDocumentCard(
    ui: DeliveryRequestDocUi,
    deliveredUsedByGood: Map<Int, Double>,
    requestedByGood: Map<Int, Double>,
    itemsById: Map<Int, Any?>,
    canSearch: Boolean,
    refQtyLineLabel: String,
    isStandaloneUnlink: Boolean,
    onRequestPickerItem: (Any?) -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val content: @Composable () -> Unit = {
        RequestDocumentCard(ui, deliveredUsedByGood, requestedByGood, itemsById, canSearch, refQtyLineLabel, isStandaloneUnlink, onRequestPickerItem)
    }
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

@Composable
private fun RequestDocumentCard(
    ui: DeliveryRequestDocUi,
    deliveredUsedByGood: Map<Int, Double>,
    requestedByGood: Map<Int, Double>,
    itemsById: Map<Int, Any?>,
    canSearch: Boolean,
    refQtyLineLabel: String,
    isStandaloneUnlink: Boolean,
    onRequestPickerItem: (Any?) -> Unit,
) {
    // A card put aside stays hidden while the list is shown.
    val unlinked = remember(ui.documentNumber) { mutableStateOf(false) }
    if (unlinked.value) return
    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "№ ${ui.documentNumber}" + (ui.partnerName?.let { " · $it" } ?: ""),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (isStandaloneUnlink) TextButton(onClick = { unlinked.value = true }) { Text("Скрий") }
            }
            ui.userRealTime?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            ui.lines.forEach { line ->
                val goodId = line.itemId ?: line.goodId ?: 0
                val name = line.itemName ?: (itemsById[goodId] as? ItemDTO)?.name ?: "Стока $goodId"
                val requested = line.quantity ?: 0.0
                val tick = deliveryQtyTickForGood(goodId, deliveredUsedByGood, requestedByGood.ifEmpty { mapOf(goodId to requested) })
                Row(
                    Modifier.fillMaxWidth()
                        .then(if (canSearch) Modifier.pointerInput(line, onRequestPickerItem, DeliveryRequestLineSwipeHandler(onRequestPickerItem, line)) else Modifier)
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(name, modifier = Modifier.weight(1f))
                    Text("$refQtyLineLabel: ${formatPriceCompact(requested)} ${line.measure.orEmpty()}".trim(), style = MaterialTheme.typography.bodySmall)
                    when (tick) {
                        DeliveryQtyTick.None -> Unit
                        DeliveryQtyTick.Partial -> Text(" ◐")
                        DeliveryQtyTick.Full -> Text(" ✓")
                        DeliveryQtyTick.Over -> Text(" ▲", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
