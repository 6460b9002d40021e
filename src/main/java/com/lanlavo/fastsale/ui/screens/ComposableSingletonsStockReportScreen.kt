/*
 * Holds reusable composable lambdas for the stock screen: a titleLarge SemiBold "Наличност" title,
 * a back-arrow icon, and a label and icon for a search field. Each is built once when the object
 * loads and shared by every caller.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsStockReportScreen {
  @JvmField
  val stockTitle: @Composable () -> Unit = @Composable {
    Text(
      text = "Наличност",
      style = MaterialTheme.typography.titleLarge,
      fontWeight = FontWeight.SemiBold,
    )
  }

  @JvmField
  val backIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
    )
  }

  @JvmField
  val searchFieldLabel: @Composable () -> Unit = @Composable {
    Text(text = "Код / баркод / име")
  }

  @JvmField
  val searchIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = "Търси",
    )
  }
}
