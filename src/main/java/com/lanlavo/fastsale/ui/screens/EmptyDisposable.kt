/*
 * Supplies a Compose dispose result whose dispose step does nothing.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal fun emptyDisposable(): DisposableEffectResult =
    object : DisposableEffectResult {
    override fun dispose() {}
}
