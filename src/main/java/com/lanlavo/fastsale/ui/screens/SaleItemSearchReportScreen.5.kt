package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val BG_LOCALE: Locale = Locale("bg", "BG")

@Composable
private fun SaleItemSearchLotMetaLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "$label:",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = 4.dp)
        )
        // The weight gives the value the remaining row width, so a long value wraps without
        // squeezing the label.
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f)
        )
    }
}

private fun saleItemSearchLotLabel(lot: String?): String? {
    val t = lot?.trim().orEmpty()
    if (t.isEmpty()) return null
    // Any casing of "NA" is shown as uppercase "NA".
    if (t.equals("NA", ignoreCase = true)) return "NA"
    return t
}

private fun saleItemSearchLotDateLabel(raw: String?): String? {
    val s = raw?.trim().takeIf { !it.isNullOrEmpty() } ?: return null
    if (s.length < 10) return s
    return try {
        // Only the first 10 characters are read as an ISO date and shown as dd.MM.yyyy. If they
        // don't parse, those 10 characters are shown as they are, and anything shorter is returned
        // unchanged.
        LocalDate.parse(s.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy", BG_LOCALE))
    } catch (_: Exception) {
        s.take(10)
    }
}

// Name of the month monthsAgo months back, with its first letter in title case.
private fun saleItemSearchMonthLabel(monthsAgo: Int): String {
    return LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
        .format(DateTimeFormatter.ofPattern("LLLL yyyy", BG_LOCALE))
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(BG_LOCALE) else it.toString() }
}

private fun formatSaleItemSearchDate(raw: String?): String {
    val d = raw?.trim().orEmpty()
    return if (d.length >= 10) d.take(10) else "—"
}

private fun formatSaleItemSearchTime(raw: String?): String {
    val ts = raw?.trim().orEmpty()
    if (ts.isEmpty()) return "—"
    return try {
        // Assumes a "yyyy-MM-ddTHH:mm:ss…" layout, so positions 11–18 hold HH:mm:ss. Shorter
        // strings fall back to their last 8 characters.
        if (ts.length >= 19) ts.substring(11, 19) else ts.takeLast(8)
    } catch (_: Exception) {
        "—"
    }
}
