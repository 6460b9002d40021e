/*
 * Provides shared slot content for a print channel choice dialog: a cancel label and an empty
 * confirm slot.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$PrintChannelChoiceDialogKt` {
    internal val emptyConfirmButton: @Composable () -> Unit = {}

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }
}
