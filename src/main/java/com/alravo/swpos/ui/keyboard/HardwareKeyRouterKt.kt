/*
 * Composition local giving composables the shared router; reading it without a provider throws.
 */
@file:JvmName("HardwareKeyRouterKt")

package com.alravo.swpos.ui.keyboard

import androidx.compose.runtime.staticCompositionLocalOf

val LocalHardwareKeyRouter = staticCompositionLocalOf<HardwareKeyRouter> {
    error("HardwareKeyRouter not provided")
}
