/*
 * Gives pure-ASCII text back unchanged and reorders other text into visual order with ICU Bidi and
 * mirroring. Text that is already left-to-right, or that makes reordering throw, comes back as
 * given.
 */
package com.alravo.swpos.util

import android.icu.text.Bidi

/**
 * Reorders text containing non-ASCII characters from logical into
 * visual order for printing.
 */
object PrinterText {
    fun visual(text: String): String {
        if (text.isEmpty()) return text
        val hasNonAscii = text.any { it.code > 0x7F }
        if (!hasNonAscii) return text
        return try {
            val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
            if (bidi.isLeftToRight) text else bidi.writeReordered(Bidi.DO_MIRRORING.toInt())
        } catch (_: Exception) {
            text
        }
    }
}
