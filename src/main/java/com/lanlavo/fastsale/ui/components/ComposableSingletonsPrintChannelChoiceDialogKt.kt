package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$PrintChannelChoiceDialogKt` {
    /**
     * An empty composable emits nothing, so the slot it fills takes no space.
     */
    internal val `lambda$1489410558`: @Composable () -> Unit = {}

    internal val `lambda$-1078830504`: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }
}
