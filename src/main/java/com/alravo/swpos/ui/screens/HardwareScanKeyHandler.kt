package com.alravo.swpos.ui.screens

import com.alravo.swpos.ui.keyboard.HardwareKeyHandler

/**
 * Routes hardware key events to [PosViewModel.onHardwareScanKey].
 */
internal fun HardwareScanKeyHandler(
    model: PosViewModel,
): HardwareKeyHandler = HardwareKeyHandler(model::onHardwareScanKey)
