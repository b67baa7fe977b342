/*
 * Cleanup result for a lifecycle effect: when the effect leaves composition or its keys change, it
 * removes the observer from the owner's lifecycle so no more events arrive.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MainScreenPagerObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
