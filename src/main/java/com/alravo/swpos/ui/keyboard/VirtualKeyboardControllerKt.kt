/*
 * Composition local for the shared keyboard controller; throws if not provided.
 */
@file:JvmName("VirtualKeyboardControllerKt")

package com.alravo.swpos.ui.keyboard

import androidx.compose.runtime.staticCompositionLocalOf

val LocalVirtualKeyboard = staticCompositionLocalOf<VirtualKeyboardController> {
    error("not provided")
}
