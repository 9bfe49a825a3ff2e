/*
 * Removes the given lifecycle observer from its owner when a Compose DisposableEffect is disposed.
 */
package com.example.okoamkenya.ui.agent.referrals

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AgentReferralsObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    ) : DisposableEffectResult {
        override fun dispose() {
            // Pass the same instance that was added, or nothing is removed.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
