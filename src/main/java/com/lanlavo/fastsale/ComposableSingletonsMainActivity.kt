package com.lanlavo.fastsale

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable button labels used by `MainActivity`. */
internal object ComposableSingletonsMainActivity {
    /**
     * Each label lambda is created once and reused. The two settings fields hold the same text but
     * are separate instances, picked by field name.
     */
    @JvmField val lambda1247134495: @Composable RowScope.() -> Unit =
        @Composable { Text("⚙ Настройки") }
    @JvmField val lambda1870388373: @Composable RowScope.() -> Unit =
        @Composable { Text("⚙ Настройки") }
    @JvmField val lambda1070806238: @Composable RowScope.() -> Unit =
        @Composable { Text("Провери отново") }
    @JvmField val lambda74846877: @Composable RowScope.() -> Unit =
        @Composable { Text("Опитай отново") }
}
