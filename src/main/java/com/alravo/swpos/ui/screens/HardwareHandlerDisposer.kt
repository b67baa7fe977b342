/*
 * Clears the router's key handler by setting it to null when the owning disposable effect is
 * disposed.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.alravo.swpos.ui.keyboard.HardwareKeyRouter

private class HardwareHandlerDisposer(private val hardwareKeys: HardwareKeyRouter) : DisposableEffectResult {
    override fun dispose() {
        hardwareKeys.setHandler(null)
    }
}
