/*
 * Sends an ESC/POS byte stream in flushed chunks: each complete GS v 0 raster image goes out alone
 * and is followed by a short pause, while the bytes between images go out as plain runs.
 * writePaced targets an OutputStream and writePacedUsb a transfer callback, and both use the
 * header parsing helpers below.
 */
package com.alravo.swpos.printer

import java.io.OutputStream

object PrinterOutput {
    /**
     * Applied only between an image and further bytes, never after the last chunk.
     */
    private const val IMAGE_PAUSE_MS = 40L

    fun writePaced(output: OutputStream, bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            val imageLength = imageCommandLength(bytes, offset)
            if (imageLength > 0) {
                output.write(bytes, offset, imageLength)
                output.flush()
                offset += imageLength
                if (offset < bytes.size) {
                    Thread.sleep(IMAGE_PAUSE_MS)
                }
            } else {
                // Searching from offset + 1 makes a truncated or zero-sized image header go out as
                // plain bytes instead of stalling at the same offset.
                val containedImageOffset = nextImageOffset(bytes, offset + 1)
                val nextOffset = minOf(containedImageOffset, bytes.size)
                output.write(bytes, offset, nextOffset - offset)
                output.flush()
                offset = nextOffset
            }
        }
    }

    fun writePacedUsb(transfer: (position: Int, length: Int) -> Int, bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            val imageLength = imageCommandLength(bytes, offset)
            val nextOffset = if (imageLength > 0) {
                offset + imageLength
            } else {
                nextImageOffset(bytes, offset + 1).coerceAtMost(bytes.size)
            }
            while (offset < nextOffset) {
                // transfer gets a start position and a length and returns the number of bytes
                // sent, so short counts loop until the chunk is done.
                val written = transfer(offset, nextOffset - offset)
                // A count of zero or less would never advance offset, so it throws instead.
                check(written > 0) { "USB printer write failed" }
                offset += written
            }
            if (imageLength > 0 && offset < bytes.size) {
                Thread.sleep(IMAGE_PAUSE_MS)
            }
        }
    }

    private fun nextImageOffset(bytes: ByteArray, from: Int): Int {
        for (index in from..(bytes.size - 3)) {
            if (isImageHeader(bytes, index)) return index
        }
        return bytes.size
    }

    private fun imageCommandLength(bytes: ByteArray, index: Int): Int {
        if (!isImageHeader(bytes, index) || index + 8 > bytes.size) return 0
        val width = (bytes[index + 4].toInt() and 0xff) or ((bytes[index + 5].toInt() and 0xff) shl 8)
        val height = (bytes[index + 6].toInt() and 0xff) or ((bytes[index + 7].toInt() and 0xff) shl 8)
        if (width <= 0 || height <= 0) return 0
        // Width 48 and height 100 give 8 + 4800 = 4808 bytes, and the image is recognised only
        // when all of those bytes are present.
        val length = 8 + (width * height)
        return if (index + length <= bytes.size) length else 0
    }

    // GS v 0 (raster image) header
    private fun isImageHeader(bytes: ByteArray, index: Int): Boolean =
        index + 2 < bytes.size &&
            bytes[index] == 0x1d.toByte() &&
            bytes[index + 1] == 0x76.toByte() &&
            bytes[index + 2] == 0x30.toByte()
}
