/*
 * Renders one row of a lazy printer list, where each pair holds a name and an address. Tapping the
 * row or its radio button writes both into the shared name and address states. The radio shows
 * selected when the stored address equals this row's address, so rows that share an address are
 * selected together.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class PrinterListItem(
    private val items: List<Pair<String, String>>,
    private val printerNameState: MutableState<String>,
    private val printerAddressState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pair = items[index]
        val name = pair.first
        val address = pair.second
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    printerNameState.value = name
                    printerAddressState.value = address
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the leftover width, pushing the radio button to
            // the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, fontWeight = FontWeight.Medium)
                Text(
                    address,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Selected when this entry's address is the stored printer address
            RadioButton(
                selected = printerAddressState.value == address,
                onClick = {
                    printerNameState.value = name
                    printerAddressState.value = address
                },
            )
        }
        // A divider is drawn after every row, including the last.
        HorizontalDivider()
    }
}
