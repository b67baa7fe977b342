/*
 * Turns a string into a square QR bitmap: zxing fills a bit matrix at sizePx by sizePx, which is
 * then copied one pixel at a time.
 */
package com.alravo.swpos.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeGenerator {
    fun generate(data: String, sizePx: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, sizePx, sizePx)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                // Set bits become black and clear bits white, which is sizePx squared setPixel
                // calls, 262,144 at the default size.
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
