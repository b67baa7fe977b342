/*
 * Passes hardware key events to the view model's scan key handling and returns its Boolean result.
 */
package com.alravo.swpos.ui.screens

import android.view.KeyEvent
import com.alravo.swpos.ui.keyboard.HardwareKeyHandler

internal class PosHardwareKeyHandler(private val viewModel: PosViewModel) : HardwareKeyHandler {
    override fun onKeyEvent(event: KeyEvent): Boolean = viewModel.onHardwareScanKey(event)

    // Handlers forwarding to the same view model are interchangeable.
    override fun equals(other: Any?): Boolean = other is PosHardwareKeyHandler && other.viewModel == viewModel

    /**
     * The hash follows the view model, so handlers that are equal also hash alike, as equals
     * requires.
     */
    override fun hashCode(): Int = viewModel.hashCode()
}
