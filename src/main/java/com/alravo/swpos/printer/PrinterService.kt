/*
 * Opens a raw TCP socket to the printer on the IO dispatcher and writes through
 * PrinterOutput.writePaced. Connect and write exceptions are returned as a failed Result instead
 * of being thrown.
 */
package com.alravo.swpos.printer

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PrinterService {
    private const val CONNECT_TIMEOUT_MS = 3_000

    suspend fun sendBytes(ip: String, port: Int, bytes: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                // The same three-second limit also bounds blocking reads.
                socket.soTimeout = CONNECT_TIMEOUT_MS

                PrinterOutput.writePaced(socket.getOutputStream(), bytes)

                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            } finally {
                // Close errors are ignored so they cannot replace the Result.
                try {
                    socket.close()
                } catch (_: Exception) {
                }
            }
        }
}
