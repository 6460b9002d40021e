/*
 * Disposal hook that sets a window's soft-input mode back to a saved value; a null saved mode
 * leaves the window unchanged.
 */
package com.lanlavo.fastsale.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class SoftInputModeRestore(
    private val window: Window,
    private val previousMode: Int?
) : DisposableEffectResult {
    override fun dispose() {
        if (previousMode != null) {
            window.setSoftInputMode(previousMode)
        }
    }
}
