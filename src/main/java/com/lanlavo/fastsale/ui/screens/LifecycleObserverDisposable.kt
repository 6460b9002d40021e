/*
 * Lets a Compose DisposableEffect detach a lifecycle observer from its owner's lifecycle when the
 * effect is disposed, so the observer receives no further events.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    // Removes the lifecycle observer.
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
