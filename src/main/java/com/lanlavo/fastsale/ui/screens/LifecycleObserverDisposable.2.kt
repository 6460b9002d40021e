package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
            /**
             * Removes the observer when the effect leaves composition, so it never outlives the
             * screen.
             */
            override fun dispose() {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
