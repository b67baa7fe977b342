/*
 * Finds the device's own receipt printer and passes raw printer bytes to it. The inner printer is
 * tried first, then a USB printer.
 */
package com.alravo.swpos.printer

import android.content.Context
import com.alravo.swpos.printer.BuiltInPrinterInfo.Kind

object BuiltInPrinter {
    fun detect(context: Context): BuiltInPrinterInfo? {
        // Sunmi inner printer is checked before any USB printer.
        if (SunmiInnerPrinter.isAvailable(context)) {
            return BuiltInPrinterInfo(Kind.SUNMI, SunmiInnerPrinter.deviceLabel())
        }
        val device = UsbEscPosPrinter.findPrinter(context)
        if (device != null) {
            // The label is the USB product name. A null or blank product name falls back to the
            // device name.
            return BuiltInPrinterInfo(Kind.USB, device.productName?.takeIf { it.isNotBlank() } ?: device.deviceName)
        }
        return null
    }

    suspend fun sendBytes(context: Context, bytes: ByteArray): Result<Unit> {
        // Detection runs again on every send, so each job goes to whichever printer is present
        // now. If none is found, the call returns a failed Result instead of throwing.
        val info = detect(context) ?: return Result.failure(IllegalStateException("No built-in printer found"))
        return when (info.kind) {
            Kind.SUNMI -> SunmiInnerPrinter.sendBytes(context, bytes)
            Kind.USB -> UsbEscPosPrinter.sendBytes(context, bytes)
        }
    }
}
