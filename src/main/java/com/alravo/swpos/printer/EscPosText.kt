/*
 * Writes one text line to an ESC/POS stream and switches code page only for lines that need it.
 */
package com.alravo.swpos.printer

import com.alravo.swpos.util.PrinterText
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

object EscPosText {
    private val PAGE_ARABIC = byteArrayOf(0x1B, 0x74, 0x32) // ESC t 50
    private val PAGE_DEFAULT = byteArrayOf(0x1B, 0x74, 0x00) // ESC t 0

    private val windows1256 = Charset.forName("windows-1256")

    /**
     * Any character above 127 sends the whole line as windows-1256 under PAGE_ARABIC and restores
     * PAGE_DEFAULT after the newline. Pure ASCII lines skip both switches. Passing visual=false
     * bypasses PrinterText.visual.
     */
    fun write(out: ByteArrayOutputStream, text: String, visual: Boolean = true) {
        val body = if (visual) PrinterText.visual(text) else text
        if (body.any { it.code > 127 }) {
            out.write(PAGE_ARABIC)
            val bytes = windows1256.encode(body).let { buf ->
                ByteArray(buf.remaining()).also { buf.get(it) }
            }
            out.write(bytes)
            out.write('\n'.code)
            out.write(PAGE_DEFAULT)
        } else {
            out.write(body.toByteArray(Charsets.US_ASCII))
            out.write('\n'.code)
        }
    }
}
