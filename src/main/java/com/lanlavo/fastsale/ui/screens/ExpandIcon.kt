/*
 * Draws a plus or minus icon to show whether a section is expanded.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ExpandIcon(isExpanded: Boolean) {
    // Shows minus when expanded and plus when collapsed; the null content description leaves the
    // icon without a spoken label.
    Icon(
        imageVector = if (isExpanded) Icons.Default.Remove else Icons.Default.Add,
        contentDescription = null
    )
}
