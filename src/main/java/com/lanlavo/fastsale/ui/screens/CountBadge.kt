/*
 * Renders an integer count as plain text inside a row, with no formatting.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CountBadge(count: Int) {
    Text(text = "$count")
}
