/*
 * Contract for a receiver of physical key events; true means consumed.
 */
package com.alravo.swpos.ui.keyboard

import android.view.KeyEvent

fun interface HardwareKeyHandler {

    /** Returns true если событие обработано. */
    fun onKeyEvent(event: KeyEvent): Boolean
}
