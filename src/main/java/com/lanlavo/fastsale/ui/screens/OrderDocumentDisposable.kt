/*
 * Effect cleanup result that does nothing when it is disposed.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class OrderDocumentDisposable : DisposableEffectResult {
    override fun dispose() {}
}
