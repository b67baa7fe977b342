/*
 * Checks whether the Sunmi print service can be reached and sends a pre-encoded byte stream to it.
 * sendBytes first suspends in bindService until onServiceConnected supplies the service interface.
 * It then suspends again until one of the ICallback methods resumes it with a result or an
 * exception. The whole sequence runs under an 8-second timeout inside runCatching, so a timeout or
 * error comes back as a failed Result instead of being thrown. A successful bind is released in
 * the finally block, and a bind that is cancelled is released by invokeOnCancellation.
 */
package com.alravo.swpos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Built-in printer on Sunmi POS units.
 *
 * Printing works by binding to Sunmi's standard print service and sending a
 * raw byte stream via [IWoyouService.sendRAWData].
 */
object SunmiInnerPrinter {

    /**
     * The action and package together form the explicit intent used to bind the service.
     */
    private const val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
    /**
     * This package name is also looked up by isAvailable, so any device with the package installed
     * counts as available.
     */
    private const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"

    /**
     * Returns true if the current device is a Sunmi unit (by [Build.BRAND] or
     * [Build.MANUFACTURER]) or if the Sunmi print service package is installed.
     */
    fun isAvailable(context: Context): Boolean = if (isSunmiDevice()) {
        true
    } else {
        // This runs only when neither the brand nor the manufacturer matches, and a missing
        // package is reported as false instead of an exception.
        try {
            context.packageManager.getPackageInfo(SERVICE_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isSunmiDevice(): Boolean {
        // orEmpty turns a null Build field into "", so contains() can simply return false.
        val brand = Build.BRAND.orEmpty()
        val manufacturer = Build.MANUFACTURER.orEmpty()
        // The match is a case-insensitive substring, so brands such as "SUNMI" or "sunmi-x" also
        // qualify.
        return brand.contains("sunmi", ignoreCase = true) ||
            manufacturer.contains("sunmi", ignoreCase = true)
    }

    /**
     * Human label for the printer (e.g. "Sunmi V2PRO"), falling back to a
     * generic label when the model is blank.
     */
    fun deviceLabel(): String = "Sunmi ${Build.MODEL.takeIf { it.isNotBlank() } ?: "built-in printer"}"

    /**
     * Send a pre-encoded ESC/POS byte stream to the built-in printer via Sunmi's
     * standard `sendRAWData` method. The whole bind-and-print is limited to 8 seconds.
     */
    suspend fun sendBytes(context: Context, bytes: ByteArray): Result<Unit> {
        // Bind and send on the main dispatcher.
        val appContext = context.applicationContext
        return withContext(Dispatchers.Main) {
            // withTimeout throws TimeoutCancellationException, which runCatching turns into
            // Result.failure.
            runCatching {
                withTimeout(8_000) {
                    val (service, connection) = bindService(appContext)
                    try {
                        // Several callbacks can fire for one job. The isActive checks let only the
                        // first one resume the coroutine and drop the rest.
                        val ok = suspendCancellableCoroutine<Boolean> { cont ->
                            service.sendRAWData(
                                bytes,
                                object : ICallback.Stub() {
                                    override fun onRunResult(isSuccess: Boolean) {
                                        // A false result resumes with ok = false, which the check
                                        // after the suspension turns into an exception.
                                        if (cont.isActive) cont.resume(isSuccess)
                                    }

                                    // String results are not used for raw printing.
                                    override fun onReturnString(result: String?) = Unit

                                    override fun onRaiseException(code: Int, msg: String?) {
                                        if (cont.isActive) {
                                            cont.resumeWithException(
                                                IllegalStateException(msg ?: "Printer error $code")
                                            )
                                        }
                                    }

                                    override fun onPrintResult(code: Int, msg: String?) {
                                        if (cont.isActive) {
                                            // Only code 0 counts as success. Any other code fails
                                            // with the service message or "Print failed <code>".
                                            if (code == 0) cont.resume(true)
                                            else cont.resumeWithException(
                                                IllegalStateException(msg ?: "Print failed $code")
                                            )
                                        }
                                    }
                                }
                            )
                        }
                        // When this throws, the finally block still unbinds before runCatching
                        // wraps the failure.
                        if (!ok) throw IllegalStateException("Built-in printer rejected the job")
                    } finally {
                        // Always release the binder regardless of outcome.
                        runCatching { appContext.unbindService(connection) }
                    }
                }
            }
        }
    }

    /**
     * Suspend until a live [IWoyouService] binder is available, or the bind
     * attempt fails. Caller MUST unbind via the returned [ServiceConnection].
     */
    private suspend fun bindService(context: Context): Pair<IWoyouService, ServiceConnection> =
        suspendCancellableCoroutine { cont ->
            val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // asInterface returns null for a null binder, and that case is treated as an
                    // unavailable service.
                    val service = IWoyouService.Stub.asInterface(binder)
                    if (service == null) {
                        if (cont.isActive) {
                            cont.resumeWithException(
                                IllegalStateException("Sunmi printer service unavailable")
                            )
                        }
                    } else if (cont.isActive) {
                        // The connection object itself is returned so the caller can unbind
                        // exactly the instance that was bound.
                        cont.resume(service to this)
                    }
                }

                // A disconnect before connection leaves the coroutine waiting until the 8-second
                // timeout cancels it.
                override fun onServiceDisconnected(name: ComponentName?) = Unit
            }
            // A bind that throws and a bind that returns false both fail the coroutine. The catch
            // resumes it first, so the isActive check below skips a second resume.
            val bound = try {
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                if (cont.isActive) cont.resumeWithException(e)
                false
            }
            if (!bound && cont.isActive) {
                cont.resumeWithException(
                    IllegalStateException("Could not bind Sunmi printer service")
                )
            }
            // If the caller cancels, unbind so we don't leak.
            cont.invokeOnCancellation {
                // Wrapped because unbinding a connection that never bound can throw.
                runCatching { context.unbindService(connection) }
            }
        }
}
