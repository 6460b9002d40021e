/*
 * Renders one partner row: the company name on top, then a row of optional secondary details,
 * followed by a divider. The whole column is tappable and reports its partner through the
 * callback. Each detail is trimmed and appears only when it is non-blank.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lanlavo.fastsale.data.model.PartnerDTO

@Composable
internal fun LazyItemScope.PartnerItemContent(
    items: List<PartnerDTO>,
    onPartnerSelected: (PartnerDTO) -> Unit,
    index: Int
) {
    // An index outside the bounds of items throws here.
    val partner = items[index]
    // Padding is applied after clickable, so the tap area includes the padding. The click lambda
    // is remembered per callback and partner, so it is rebuilt only when either one changes.
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .clickable(
                onClick = androidx.compose.runtime.remember(onPartnerSelected, partner) {
                    { onPartnerSelected(partner) }
                }
            )
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        androidx.compose.material3.Text(
            text = partner.company,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
        )
        // spacedBy puts 6dp only between children that are actually emitted, so skipped details
        // leave no empty gap.
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                6.dp
            ),
            verticalAlignment = androidx.compose.ui.Alignment.Top
        ) {
            val code = partner.code

            // The code gets a fixed label prefix. A null, empty or whitespace-only code shows
            // nothing.
            if (!code.isNullOrBlank()) {
                androidx.compose.material3.Text(
                    text = "Код:" + code.trim(),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }

            val taxNo = partner.taxNo
            if (!taxNo.isNullOrBlank() && !taxNo.trim().isBlank()) {
                androidx.compose.material3.Text(
                    text = taxNo.trim(),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }

            val city = partner.city
            if (!city.isNullOrBlank() && !city.trim().isBlank()) {
                androidx.compose.material3.Text(
                    text = city.trim(),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    // The divider sits outside the clickable column, so every row, including the last, ends with a
    // divider that is not tappable.
    androidx.compose.material3.HorizontalDivider()
}
