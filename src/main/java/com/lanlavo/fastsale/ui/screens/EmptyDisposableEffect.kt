package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Результат `DisposableEffect`, который ничего не освобождает.
 */
class EmptyDisposableEffect : DisposableEffectResult {
    /**
     * There is nothing to release, so disposal has no effect.
     */
    override fun dispose() {}
}
