/*
 * Sends a receipt with its kitchen tickets, a held-sale slip and a close report to three
 * PrinterStandIn network printers and checks the text each one receives. The counter printer is
 * the customer printer, while the kitchen and bar printers are tied to categories 3 and 2, so
 * ticket lines can be checked for routing by category. An offline register opening supplies the
 * money snapshot that the close report uses.
 */
package com.alravo.swpos.printer

import com.alravo.swpos.StandInTest
import com.alravo.swpos.data.LocalHoldRepository
import com.alravo.swpos.data.LocalPrinter
import com.alravo.swpos.data.PrinterRepository
import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.network.RegisterOpenRequest
import com.alravo.swpos.stubs.PrinterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrintingTest : StandInTest() {
    /**
     * Waits for that many jobs and decodes each one as ISO-8859-1, a one-byte charset, so every
     * byte maps to one character and none is rejected.
     */
    private fun text(p: PrinterStandIn, jobs: Int) = p.awaitJobs(jobs).map { String(it.readBytes(), Charsets.ISO_8859_1) }

    @Test
    fun receiptHeldReceiptKitchenTicketsAndCloseReportReachTheirPrinters() {
        syncCatalog() // a restaurant: customer printers plus kitchen printers by category
        val counter = PrinterStandIn.start()
        val kitchen = PrinterStandIn.start()
        val bar = PrinterStandIn.start()
        try {
            val printers = PrinterRepository()
            fun add(p: PrinterStandIn, name: String, customer: Boolean = false) =
                printers.insertPrinter(db, LocalPrinter(name = name, type = "network", ip = p.host, port = p.port, isCustomerPrinter = customer))
            add(counter, "Counter", customer = true)
            printers.setCategoryPrinter(db, 3, add(kitchen, "Kitchen")) // Food
            printers.setCategoryPrinter(db, 2, add(bar, "Bar")) // Hot drinks
            // Opens register 1 locally with 10.0 cash, the base of the expected cash below.
            RegisterSessionStore.saveOfflineOpen(db, RegisterOpenRequest(1, 1, mapOf("Cash" to 10.0)))

            val cart = arrayOf(line(2, "Chicken Shawarma", 1.2, 2), line(1, "Karak Tea", 0.3, 1))
            val sale = recordSale(*cart, payments = listOf("Cash" to 2.94))
            // One call prints the customer receipt and the category tickets.
            assertTrue(runBlocking { ReceiptPrinter.printReceipt(ctx, db, sale) }.isSuccess)
            val ticket = text(kitchen, 1).single()
            // Each ticket holds only its category's lines.
            assertTrue(ticket.contains("Chicken Shawarma") && !ticket.contains("Karak Tea"))
            assertTrue(text(bar, 1).single().contains("Karak Tea"))
            val receipt = text(counter, 1).single()
            // 2.400 is the shawarma line, 2 x 1.200.
            listOf("Alravo Demo Cafe", "Chicken Shawarma", "Karak Tea", "2.400", "BD 0.267", "BD 2.940").forEach { assertTrue(it, receipt.contains(it)) }

            val holdId = LocalHoldRepository().holdSale(db, 1, "Ali Hasan", cart.toList(), 2940)
            assertTrue(runBlocking { ReceiptPrinter.printHeldSale(ctx, db, holdId, 1, "Ali Hasan", "admin", 1, cart.toList(), "G1") }.isSuccess)
            // The held slip is the counter printer's second job.
            val held = text(counter, 2)[1]
            listOf("Ali Hasan", "G1", "Unpaid", "Karak Tea", "2.940").forEach { assertTrue(it, held.contains(it)) }

            // The snapshot lists the payment types and the expected amount per type; the !! fails
            // if register 1 has no session.
            val money = RegisterSessionStore.moneySnapshot(db, 1)!!
            val report = CloseReport("Close Register", "Alravo Demo Cafe", listOf(CloseReportRow("Register", "Front Counter")),
                money.types.map { t -> CloseReportSection(t, listOf(CloseReportRow("Expected", "%.3f".format(money.expected.getValue(t)), bold = true))) })
            assertTrue(runBlocking { CloseReportPrinter.print(ctx, db, report) }.isSuccess)
            val close = text(counter, 3)[2]
            // 10.000 opening cash + 2.940 from the sale = 12.940.
            listOf("Close Register", "Front Counter", "Expected", "12.940").forEach { assertTrue(it, close.contains(it)) }
            // Nothing else went to the kitchen; a printer that does not answer fails the job.
            assertEquals(1, kitchen.jobs().size)
            bar.close()
            // With the bar printer closed, the whole receipt job reports failure even though the
            // other printers answer.
            assertFalse(runBlocking { ReceiptPrinter.printReceipt(ctx, db, sale) }.isSuccess)
        } finally {
            // Runs even when an assertion fails, so no listener or job folder is left behind.
            listOf(counter, kitchen, bar).forEach { it.close(); it.dir.deleteRecursively() }
        }
    }
}
