/*
 * Describes one home-menu entry: its label, its icon and a route that may be null.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeMenuTile(
    val label: String,
    val route: String?,
    val icon: ImageVector
)
