/*
 * Holds ready-made composable pieces for a counting overlay: a counting label, camera and delete
 * icons, a placeholder line for an empty scan list, and cancel and done labels. Each is built once
 * as an object property and shared by all callers.
 */
@file:Suppress("ObjectPropertyName", "MatchingDeclarationName", "ClassName")

package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRevisionWeightCountOverlay {
  /**
   * maxLines = 1 keeps the label on a single line when its Row slot is narrow.
   */
  internal val countingLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Броене",
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
  }

  internal val cameraIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.QrCodeScanner,
        contentDescription = "Камера",
    )
  }

  /**
   * The LazyItemScope receiver lets this serve directly as lazy-list item content;
   * onSurfaceVariant shows it in a dimmer colour than regular entries.
   */
  internal val noScansItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Няма сканирания.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * contentDescription gives screen readers a label for this icon-only control.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Изтрий",
    )
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Отказ",
    )
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Готово",
    )
  }
}
