/*
 * Effect result whose disposal unregisters the handler by setting the router's handler to null.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.alravo.swpos.ui.keyboard.HardwareKeyRouter

private class HardwareKeyDisposable(private val router: HardwareKeyRouter) : DisposableEffectResult {
    override fun dispose() {
        router.setHandler(null)
    }
}
