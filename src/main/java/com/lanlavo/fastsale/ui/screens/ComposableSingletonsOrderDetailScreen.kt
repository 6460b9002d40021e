/*
 * Keeps fixed composable lambdas as top-level values so that every use passes one shared instance
 * instead of building a new lambda on each recomposition. The RowScope receivers let most of them
 * fill Row-scoped content slots, while the plain ones fit slots that take no receiver.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

// Static button and icon content shared by the order detail screen.
internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
/**
 * The embedded newline splits each print label over two lines, and TextAlign.Center centers both
 * lines. The labelSmall style keeps the two-line text compact.
 */
internal val printCreditNoteLabel: @Composable RowScope.() -> Unit = { Text("Печат\nКредитно известие", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) }
internal val printTradeDocumentLabel: @Composable RowScope.() -> Unit = { Text("Печат\nТърговски документ", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) }
internal val printComplaintProtocolLabel: @Composable RowScope.() -> Unit = { Text("Печат\nПротокол за рекламация", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) }
internal val printInvoiceLabel: @Composable RowScope.() -> Unit = { Text("Печат\nфактура", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall) }
/**
 * These labels set no style, so they take the text style of the slot that hosts them.
 */
internal val yesLabel: @Composable RowScope.() -> Unit = { Text("Да") }
internal val noLabel: @Composable RowScope.() -> Unit = { Text("Не") }
/**
 * Unlike the print labels, this one has no RowScope receiver, so it fits slots typed as plain
 * composable lambdas.
 */
internal val invoicingLabel: @Composable () -> Unit = { Text("Фактуриране") }
