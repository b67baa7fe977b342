/*
 * Stand-in for a network ESC/POS receipt printer (raw TCP, what PrinterService.sendBytes talks to
 * on port 9100): a listener on 127.0.0.1 that takes each connection as one print job and keeps
 * its bytes in one file (job-0001.bin, job-0002.bin, ...) under [dir], so a run can read what was
 * printed. In-process: val p = PrinterStandIn.start(); ... p.awaitJobs(1); p.close()
 */
package com.alravo.swpos.stubs

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class PrinterStandIn private constructor(private val socket: ServerSocket, val dir: File) : Closeable {
    val host: String = BackendStandIn.HOST
    val port: Int get() = socket.localPort
    private val counter = AtomicInteger()
    private val done = mutableListOf<File>()

    init {
        thread(isDaemon = true, name = "printer-stand-in-$port") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                val file = File(dir, String.format("job-%04d.bin", counter.incrementAndGet()))
                thread(isDaemon = true, name = "printer-job-${file.name}") {
                    client.use { c ->
                        c.soTimeout = 30_000
                        try { file.outputStream().use { c.getInputStream().copyTo(it) } } catch (_: IOException) { }
                    }
                    synchronized(done) { done += file }
                }
            }
        }
    }

    /** Files of the jobs received so far (complete: the sender closed the connection). */
    fun jobs(): List<File> = synchronized(done) { done.sortedBy { it.name } }

    /** Waits until at least [count] jobs are complete or [timeoutMs] passes; returns the jobs. */
    fun awaitJobs(count: Int, timeoutMs: Long = 10_000): List<File> {
        val end = System.currentTimeMillis() + timeoutMs
        while (jobs().size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return jobs()
    }

    override fun close() = socket.close()

    companion object {
        /** Listens on 127.0.0.1:[port] (0 = any free port), writing job files into [dir]. */
        @JvmStatic
        @JvmOverloads
        fun start(dir: File = Files.createTempDirectory("printer-jobs").toFile(), port: Int = 0): PrinterStandIn {
            dir.mkdirs()
            return PrinterStandIn(ServerSocket(port, 50, InetAddress.getByName(BackendStandIn.HOST)), dir)
        }
    }
}
