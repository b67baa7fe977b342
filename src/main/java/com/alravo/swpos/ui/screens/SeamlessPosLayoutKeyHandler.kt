/*
 * Wraps a PosViewModel as a HardwareKeyHandler, sending every key event to its scan-key handling
 * and returning that result as-is.
 */
package com.alravo.swpos.ui.screens

import android.view.KeyEvent

import com.alravo.swpos.ui.keyboard.HardwareKeyHandler

internal class SeamlessPosLayoutKeyHandler(
    private val model: PosViewModel
) : HardwareKeyHandler {
    override fun onKeyEvent(event: KeyEvent): Boolean {
        return model.onHardwareScanKey(event)
    }

    // Handlers delegating to the same view model are interchangeable.
    override fun equals(other: Any?): Boolean =
        other is SeamlessPosLayoutKeyHandler && other.model == model

    /**
     * The hash depends only on the model, so it stays consistent with equals.
     */
    override fun hashCode(): Int = model.hashCode()
}
