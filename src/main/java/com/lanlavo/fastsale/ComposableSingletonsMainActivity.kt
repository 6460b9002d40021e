/*
 * Holds Bulgarian button-label lambdas for MainActivity's settings, recheck and retry buttons as
 * singletons, so each screen reuses one instance instead of building a new lambda.
 */
package com.lanlavo.fastsale

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable button labels used by `MainActivity`. */
internal object ComposableSingletonsMainActivity {
    @JvmField val firstSettingsButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("⚙ Настройки") }
    /**
     * Same text as the first settings label, but a separate instance for a second placement.
     */
    @JvmField val secondSettingsButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("⚙ Настройки") }
    @JvmField val recheckButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("Провери отново") }
    @JvmField val retryButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("Опитай отново") }
}
