/*
 * Writes raw bytes to a paired Bluetooth printer over an RFCOMM socket and reports the outcome as
 * a Result instead of throwing. Callers check hasConnectPermission and isEnabled, pick an address
 * from bondedDevices, then call sendBytes. sendBytes validates permission, adapter, power state
 * and address in that order, connects within a time limit, hands the stream to
 * PrinterOutput.writePaced and always closes the socket. Connecting tries a secure socket, then an
 * insecure one, then a reflective channel-based one.
 */
package com.alravo.swpos.printer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Sends bytes to a printer over Bluetooth using the Serial Port Profile (SPP)
 * RFCOMM channel.
 */
object BluetoothPrinter {

    /**
     * Service UUID passed to both the secure and insecure socket factories.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Bounds only the connect step in sendBytes; the paced write afterwards has no time limit.
     */
    private const val CONNECT_TIMEOUT_MS = 8_000L

    /** Bluetooth permissions that must be granted for [sendBytes]/[bondedDevices]. */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Before API 31 no runtime permission is needed, so callers have nothing to request.
            emptyArray()
        }

    /** True when the app may connect to Bluetooth devices (API 31+ runtime permission). */
    fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Null when the system has no Bluetooth service or the device has no adapter; every other
     * check builds on this.
     */
    fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Whether this device has a Bluetooth adapter at all. */
    fun isAvailable(context: Context): Boolean = adapter(context) != null

    /** Whether Bluetooth is on (and we may use it). */
    @SuppressLint("MissingPermission")
    fun isEnabled(context: Context): Boolean {
        // Without the permission the adapter's state cannot be read, so this reports off rather
        // than throwing.
        if (!hasConnectPermission(context)) return false
        return adapter(context)?.isEnabled == true
    }

    /** Paired (bonded) devices, sorted by name; blank names fall back to the address. */
    @SuppressLint("MissingPermission")
    fun bondedDevices(context: Context): List<BluetoothPrinterDevice> {
        if (!hasConnectPermission(context)) return emptyList()
        val bonded = adapter(context)?.bondedDevices ?: return emptyList()
        return bonded
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name ?: "" })
            .map { d ->
                val name = d.name
                // Devices sort by their raw name with null as empty, so a device named "  " sorts
                // first but is shown by its address.
                BluetoothPrinterDevice(name?.takeIf { it.isNotBlank() } ?: d.address, d.address)
            }
    }

    /**
     * Connect to the printer at [address], write [bytes], and close. Failures are
     * returned as a failure Result; cancellation is rethrown.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    @SuppressLint("MissingPermission")
    suspend fun sendBytes(context: Context, address: String, bytes: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            if (!hasConnectPermission(context)) {
                return@withContext Result.failure(IllegalStateException("Bluetooth permission required"))
            }
            val bt = adapter(context)
                ?: return@withContext Result.failure(IllegalStateException("Bluetooth is not available"))
            if (!bt.isEnabled) {
                return@withContext Result.failure(IllegalStateException("Bluetooth is turned off"))
            }
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                return@withContext Result.failure(IllegalStateException("Invalid Bluetooth address"))
            }
            // Any ongoing discovery is stopped before connecting; a failure here is ignored
            // because connecting can still proceed.
            runCatching { bt.cancelDiscovery() }
            val device = bt.getRemoteDevice(address)
            var socket: BluetoothSocket? = null
            // The blocking connect runs apart so the time limit can end the wait even while it blocks.
            val pending = CoroutineScope(Dispatchers.IO).async { connect(device) }
            try {
                withTimeout(CONNECT_TIMEOUT_MS) {
                    socket = pending.await()
                }
                // The socket is non-null here because withTimeout returns only after connect
                // assigned it.
                PrinterOutput.writePaced(socket!!.outputStream, bytes)
                Result.success(Unit)
            } catch (_: TimeoutCancellationException) {
                Result.failure(IllegalStateException("Bluetooth printer timed out"))
            } catch (e: CancellationException) {
                // Must come after the timeout catch, since TimeoutCancellationException is a
                // subclass; other cancellations propagate so the coroutine actually cancels.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            } finally {
                // Runs on every path, so the socket is closed after a successful write as well as
                // on failure; close errors are swallowed.
                runCatching { socket?.close() }
                // A connect still in progress is closed once it completes.
                if (socket == null) {
                    pending.invokeOnCompletion { cause ->
                        if (cause == null) runCatching { pending.getCompleted().close() }
                    }
                }
            }
        }

    // Try a secure RFCOMM socket first, then fall back to an insecure one.
    private fun connect(device: BluetoothDevice): BluetoothSocket {
        // If the secure factory itself throws, the insecure socket is used for the first attempt.
        val s = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        } catch (_: Exception) {
            insecureSocket(device)
        }
        return try {
            s.connect()
            s
        } catch (first: IOException) {
            // The failed socket is closed before a second socket to the same device is opened.
            runCatching { s.close() }
            val fallback = insecureSocket(device)
            try {
                fallback.connect()
                fallback
            } catch (_: IOException) {
                runCatching { fallback.close() }
                // The first error is rethrown, so callers see why the secure attempt failed rather
                // than the fallback's error.
                throw first
            }
        }
    }

    /**
     * Exceptions from the reflective call are not caught here and reach sendBytes, which returns
     * them as a failure.
     */
    private fun insecureSocket(device: BluetoothDevice): BluetoothSocket =
        try {
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        } catch (_: Exception) {
            // Last-ditch: hidden channel-based constructor.
            @Suppress("DiscouragedPrivateApi", "PrivateApi")
            device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(device, 1) as BluetoothSocket
        }
}
