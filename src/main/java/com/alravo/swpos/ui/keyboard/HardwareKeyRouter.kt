/*
 * Forwards each physical key event to the single current handler, or reports it unhandled when
 * none is set.
 */
package com.alravo.swpos.ui.keyboard

import android.view.KeyEvent

/**
 * Единый источник истины для "кто должен обработать физическую клавишу".
 */
class HardwareKeyRouter {
    @Volatile var handler: HardwareKeyHandler? = null
        set(value) {
            field = value
        }

    fun dispatch(event: KeyEvent): Boolean = handler?.onKeyEvent(event) ?: false
}
