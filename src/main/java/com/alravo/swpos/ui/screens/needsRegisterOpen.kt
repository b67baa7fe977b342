/*
 * Reports whether the register must be opened, delegating to shouldOpenRegister.
 */
package com.alravo.swpos.ui.screens

internal suspend fun PosViewModel.needsRegisterOpen(): Boolean {
    return shouldOpenRegister()
}
