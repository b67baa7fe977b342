/*
 * Compose disposable-effect result whose disposal unregisters a layout's hardware key handler by
 * setting the router's handler to null. The sale layouts return it from the DisposableEffect that
 * installs their handler, so no handler outlives its layout.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.alravo.swpos.ui.keyboard.HardwareKeyRouter

internal class HardwareKeyDisposable(private val router: HardwareKeyRouter) : DisposableEffectResult {
    override fun dispose() {
        router.handler = null
    }
}
