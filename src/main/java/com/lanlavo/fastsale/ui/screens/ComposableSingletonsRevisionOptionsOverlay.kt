/*
 * Holds ready-made composable lambdas for an overlay: two arrow icons for jumping to the start or
 * end of a list, and four text labels for summing, clearing, clearing zero-quantity rows and
 * closing. Since these are object properties, each lambda is built once and every caller that
 * passes it as a content slot gets the same instance.
 */
@file:Suppress("ObjectPropertyName", "MatchingDeclarationName", "ClassName")

package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRevisionOptionsOverlay {
  /**
   * The arrow has no visible text, so contentDescription gives screen readers a label, and the
   * fixed 32.dp size keeps both arrows the same size.
   */
  internal val scrollToTopIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        contentDescription = "Към началото на списъка",
        modifier = Modifier.size(32.dp),
    )
  }

  internal val scrollToEndIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Към края на списъка",
        modifier = Modifier.size(32.dp),
    )
  }

  /**
   * The RowScope receiver matches Row-scoped content slots such as a button's content; this and
   * the two clear labels share SemiBold labelLarge styling.
   */
  internal val sumRowsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Σ  Сумиране",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
  }

  internal val clearRowsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Изчисти",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
  }

  internal val clearZeroQtyRowsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Изчисти стоки с к-во 0",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
  }

  /**
   * Without an explicit style, this text takes whatever text style its surrounding slot provides.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Затвори",
    )
  }
}
