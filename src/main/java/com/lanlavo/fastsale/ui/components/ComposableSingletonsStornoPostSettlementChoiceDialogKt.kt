/*
 * Provides shared slot content for a storno post-settlement choice dialog: an empty confirm slot
 * and a cancel button label.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$StornoPostSettlementChoiceDialogKt` {
    internal val emptyConfirmButton: @Composable () -> Unit = {}

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }
}
