/*
 * Pairs a key's background color with its foreground content color.
 */
package com.alravo.swpos.ui.keyboard

import androidx.compose.ui.graphics.Color

internal data class KeyColors(val container: Color, val content: Color)
