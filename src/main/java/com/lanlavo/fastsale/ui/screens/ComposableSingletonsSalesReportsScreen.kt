/*
 * Holds ready-made composable lambdas for a reports screen's fixed pieces: back-arrow icons, two
 * "Справки" titles, Row-scoped "Разплащане" and "Затвори" labels, and one lambda that draws
 * nothing. Each lambda is built once with the object and reused, so a caller passing it as slot
 * content hands over the same instance on every recomposition.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsSalesReportsScreen {
  @JvmField
  val documentReportsBackIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
    )
  }

  @JvmField
  val documentReportsTitle: @Composable () -> Unit = @Composable {
    Text(
      text = "Справки",
      style = MaterialTheme.typography.titleLarge,
      fontWeight = FontWeight.SemiBold,
    )
  }

  @JvmField
  val reportsMenuTitle: @Composable () -> Unit = @Composable {
    Text(
      text = "Справки",
      fontWeight = FontWeight.SemiBold,
    )
  }

  @JvmField
  val settlementLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Разплащане")
  }

  @JvmField
  val closeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Затвори")
  }

  @JvmField
  val emptyContent: @Composable () -> Unit = @Composable {
  }

  @JvmField
  val reportsMenuBackIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
    )
  }
}
