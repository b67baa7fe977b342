/*
 * Builds a short self-test receipt: a printer reset, a title and the current local time, blank
 * lines, then a full cut.
 */
package com.alravo.swpos.printer

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PrinterTestPayload {
    fun build(): ByteArray {
        // Locale.US keeps the digits ASCII, so the US_ASCII encoding below loses nothing.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val output = ByteArrayOutputStream()
        // ESC @ (initialize), ASCII text, feed, GS V 0 (full cut)
        output.write(byteArrayOf(0x1B, 0x40))
        output.write("SWPOS TEST PRINT\n$stamp\n\n\n".toByteArray(Charsets.US_ASCII))
        output.write(byteArrayOf(0x0A, 0x0A, 0x0A))
        output.write(byteArrayOf(0x1D, 0x56, 0x00))
        return output.toByteArray()
    }
}
