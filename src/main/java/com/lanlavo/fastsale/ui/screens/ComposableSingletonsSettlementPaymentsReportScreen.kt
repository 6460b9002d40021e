/*
 * Holds two reusable composable lambdas for the settlement payments screen: a titleLarge SemiBold
 * "Разплащания" title and a back-arrow icon. Each is created once with the object, and @JvmField
 * exposes it as a plain field with no getter.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsSettlementPaymentsReportScreen {
  @JvmField
  val settlementPaymentsTitle: @Composable () -> Unit = @Composable {
    Text(
      text = "Разплащания",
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
}
