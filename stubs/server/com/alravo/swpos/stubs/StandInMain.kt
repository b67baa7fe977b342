/*
 * Start command for the stand-ins (backend of every server on one port, and the network receipt
 * printer): StandInMain [backendPort=8089] [printerPort=9100] [seedFile=stubs/seed.json].
 * Prints the system properties that point the app at them, then runs until stopped.
 * mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.alravo.swpos.stubs.StandInMain [-Dexec.args="8089 9100"]
 */
package com.alravo.swpos.stubs

import java.io.File

object StandInMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val backend = BackendStandIn.start(args.getOrNull(2)?.let(::File) ?: BackendStandIn.seedFile(), args.getOrNull(0)?.toIntOrNull() ?: 8089)
        val printer = PrinterStandIn.start(File(System.getProperty("swpos.stubs.printer.dir") ?: "target/printer-jobs"), args.getOrNull(1)?.toIntOrNull() ?: 9100)
        Runtime.getRuntime().addShutdownHook(Thread { backend.close(); printer.close() })
        println("Backend stand-in: ${backend.url}  (x-api-key: ${backend.state.apiKey}, store subdomain: ${backend.state.subdomain})")
        backend.properties.forEach { (k, v) -> println("  -D$k=$v") }
        println("Printer stand-in: ${printer.host}:${printer.port}  (jobs in ${printer.dir.absolutePath})")
        println("Outside world: POST ${backend.url}/stand-in/benefitpay/pay?reference=R | /fail?reference=R | /menu-orders | /pagers/ack?number=N | /restaurant-mode?on=0; GET /stand-in/state")
        Thread.currentThread().join()
    }
}
