/*
 * Finds a USB printer through the USB host API and writes raw ESC/POS bytes to its bulk OUT
 * endpoint with PrinterOutput.writePacedUsb. A printer is any attached device with a printer-class
 * interface (class 7) that has a bulk OUT endpoint. Without the user's permission for the device,
 * sendBytes asks for it and fails this once; the next send goes through. Failures come back as
 * Result values, not thrown exceptions.
 */
package com.alravo.swpos.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UsbEscPosPrinter {
    private const val ACTION_USB_PERMISSION = "com.alravo.swpos.USB_PRINTER_PERMISSION"
    private const val TRANSFER_TIMEOUT_MS = 5_000

    /** Older USB stacks reject larger bulk transfers; writePacedUsb loops over the short counts. */
    private const val MAX_TRANSFER = 16_384

    /** The first attached device with a printer interface, or null (also when there is no USB host). */
    fun findPrinter(context: Context): UsbDevice? =
        usbManager(context)?.deviceList?.values?.firstOrNull { printerPort(it) != null }

    suspend fun sendBytes(context: Context, bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val manager = usbManager(context) ?: error("USB host is not available")
            val device = findPrinter(context) ?: error("No USB printer found")
            if (!manager.hasPermission(device)) {
                val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                manager.requestPermission(
                    device,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE),
                )
                error("USB printer permission requested; print again once it is granted")
            }
            val (usbInterface, endpoint) = printerPort(device) ?: error("No USB printer found")
            val connection = manager.openDevice(device) ?: error("Cannot open USB printer")
            try {
                check(connection.claimInterface(usbInterface, true)) { "Cannot claim USB printer interface" }
                try {
                    PrinterOutput.writePacedUsb({ position, length ->
                        connection.bulkTransfer(endpoint, bytes, position, minOf(length, MAX_TRANSFER), TRANSFER_TIMEOUT_MS)
                    }, bytes)
                } finally {
                    connection.releaseInterface(usbInterface)
                }
            } finally {
                connection.close()
            }
        }
    }

    private fun usbManager(context: Context): UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** The device's first printer-class interface with its bulk OUT endpoint. */
    private fun printerPort(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
            for (e in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(e)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    return usbInterface to endpoint
                }
            }
        }
        return null
    }
}
