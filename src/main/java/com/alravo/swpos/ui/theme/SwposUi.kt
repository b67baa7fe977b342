/*
 * The app's colours. Plain values (not composable getters), so non-composable code such as the
 * keyboard's key colours can read them too.
 */
package com.alravo.swpos.ui.theme

import androidx.compose.ui.graphics.Color

object SwposUi {
    val bg = Color(0xFFF3F5F9)
    val surface = Color(0xFFFFFFFF)
    val border = Color(0xFFD5DBE5)
    val text = Color(0xFF111827)
    val muted = Color(0xFF6B7280)
    val navy = Color(0xFF1E3A5F)
    val accent = Color(0xFF059669)
    val danger = Color(0xFFDC2626)
    val error = danger
    val chip = Color(0xFFE8ECF3)
    val pending = Color(0xFFD97706)
    val avatar = Color(0xFF94A3B8)
    val onSurface = text
}
