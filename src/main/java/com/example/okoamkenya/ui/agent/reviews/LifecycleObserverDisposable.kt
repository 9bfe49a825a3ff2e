/*
 * Ends a lifecycle subscription when its Compose disposable effect leaves composition or restarts,
 * by unregistering the observer from the owner's lifecycle.
 */
package com.example.okoamkenya.ui.agent.reviews

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Helper class for lifecycle observer
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
