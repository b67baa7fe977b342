/*
 * Returns a Compose disposable-effect result whose dispose call clears the router's key handler by
 * setting it to null.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.alravo.swpos.ui.keyboard.HardwareKeyRouter

internal fun HardwareKeyDisposable(hardwareKeys: HardwareKeyRouter): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            hardwareKeys.setHandler(null)
        }
    }
