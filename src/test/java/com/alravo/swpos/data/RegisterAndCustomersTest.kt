package com.alravo.swpos.data

import android.database.DatabaseUtils
import androidx.work.WorkInfo
import com.alravo.swpos.StandInTest
import com.alravo.swpos.network.RegisterCloseRequest
import com.alravo.swpos.network.RegisterOpenRequest
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.work.CustomerSyncWorker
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
class RegisterAndCustomersTest : StandInTest() {
    private val registers = RegisterRepository()
    /**
     * Uploads the queued register work together with pending sales, using the v1 sales URL.
     */
    private fun syncAll() = runBlocking { RegisterSessionStore.syncAll(api, key, db, RetrofitFactory.v1SalesUrl(standIn.state.subdomain)) }

    @Test
    fun registerOpenedMovedAndClosedOnlineWithLocalMoneySnapshot() {
        syncCatalog()
        // The server's reply to the open is stored locally, which marks register 1 open.
        runBlocking { RegisterSessionStore.applyServerStatus(db, 1, registers.open(api, key, 1, 1, mapOf("Cash" to 10.0), null)) }
        assertTrue(RegisterSessionStore.get(db, 1)!!.isOpen)
        val sale = recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Cash" to 2.64))
        RegisterSessionStore.addDrawerChange(db, 1, 1, true, "Cash", 5.0, "float")
        RegisterSessionStore.addDrawerChange(db, 1, 1, false, "Cash", 2.0, null)
        syncAll()
        assertEquals("SYNCED", sales.getSale(db, sale)!!.syncStatus)
        assertFalse(RegisterSessionStore.hasPendingWork(db, 1))
        // closing = opening + sale payments + additions - subtractions, as the server counts it
        val snapshot = RegisterSessionStore.moneySnapshot(db, 1)!!
        assertEquals(listOf("Cash", "Card"), snapshot.types)
        // 10 opening + 2.64 sale + 5 added - 2 taken out = 15.64.
        assertEquals(15.64, snapshot.expected.getValue("Cash"), 1e-9)
        val server = runBlocking { registers.getStatus(api, key, 1) }
        assertEquals(server.expected_closeout!!.getValue("Cash"), snapshot.expected.getValue("Cash"), 1e-9)
        runBlocking { RegisterSessionStore.applyServerStatus(db, 1, registers.close(api, key, 1, 1, snapshot.expected, "end of day", null)) }
        assertFalse(RegisterSessionStore.get(db, 1)!!.isOpen)
        assertEquals(15.64, standIn.state.registerLogs.single().closing!!.getValue("Cash") / 1000.0, 1e-9)
    }

    @Test
    fun offlineRegisterWorkIsReplayedInShiftOrder() {
        syncCatalog()
        // The open is only queued; the first syncAll sends it and leaves nothing pending.
        RegisterSessionStore.saveOfflineOpen(db, RegisterOpenRequest(1, 1, mapOf("Cash" to 20.0)))
        assertTrue(RegisterSessionStore.hasPendingWork(db, 1))
        syncAll()
        assertTrue(standIn.state.openLog(1) != null && !RegisterSessionStore.hasPendingWork(db, 1))
        // Offline: a sale and a cash drop in this shift, the close, then the next shift and its sale.
        val first = recordSale(line(2, "Chicken Shawarma", 1.2, 1), payments = listOf("Cash" to 1.32))
        RegisterSessionStore.addDrawerChange(db, 1, 1, true, "Cash", 3.0, null)
        // 20 opening + 1.32 sale + 3 added = 24.32, carried over as the next shift's opening.
        RegisterSessionStore.saveOfflineClose(db, RegisterCloseRequest(1, 1, mapOf("Cash" to 24.32)))
        Thread.sleep(1100) // the queue tells the shifts apart by second-resolution times
        RegisterSessionStore.saveOfflineOpen(db, RegisterOpenRequest(1, 2, mapOf("Cash" to 24.32)))
        val second = recordSale(line(1, "Karak Tea", 0.3, 2), payments = listOf("Cash" to 0.6))
        RegisterSessionStore.addDrawerChange(db, 1, 2, true, "Cash", 1.0, null)
        // Cleared so only this sync's requests are compared.
        standIn.state.calls.clear()
        syncAll()
        // Each shift's sale and drawer change go before its close, and the second shift's open
        // goes before its own sale.
        assertEquals(
            listOf("sales", "registers/add", "registers/close", "registers/open", "sales", "registers/add"),
            standIn.state.calls.filter { it.startsWith("POST") }.map { it.substringAfter("/api/vsw/") },
        )
        val logs = standIn.state.registerLogs
        assertEquals(24.32, logs[0].closing!!.getValue("Cash") / 1000.0, 1e-9)
        fun logOf(localId: Long) = standIn.state.sales.getValue(sales.getSale(db, localId)!!.serverSaleId!!).get("register_log_id").asInt
        assertEquals(listOf(logs[0].id, logs[1].id), listOf(logOf(first), logOf(second)))
        // The second log belongs to employee 2, who opened the second shift.
        assertEquals(2, logs[1].employeeId)
        assertTrue(RegisterSessionStore.get(db, 1)!!.isOpen && !RegisterSessionStore.hasPendingWork(db, 1))
    }

    @Test
    fun shiftOpenedAndClosedOfflineIsOpenedThenClosedOnTheServer() {
        syncCatalog()
        // Both the open and the close are only queued; replay must send the open before the close.
        RegisterSessionStore.saveOfflineOpen(db, RegisterOpenRequest(1, 1, mapOf("Cash" to 20.0)))
        RegisterSessionStore.saveOfflineClose(db, RegisterCloseRequest(1, 1, mapOf("Cash" to 20.0)))
        standIn.state.calls.clear()
        syncAll()
        assertEquals(listOf("registers/open", "registers/close"), standIn.state.calls.filter { it.startsWith("POST") }.map { it.substringAfter("/api/vsw/") })
        assertFalse(RegisterSessionStore.get(db, 1)!!.isOpen || RegisterSessionStore.hasPendingWork(db, 1))
    }

    @Test
    fun customersMadeOfflineArePushedByTheWorkerAndTakeTheServerId() {
        val customers = LocalCustomerRepository()
        // A customer made locally gets a negative temporary id, -1 for the first.
        val temp = customers.insertLocalCreate(db, "Mona", "97333000999", null, "admin", "pos")
        assertEquals(-1, temp)
        // The edit to the temporary id is queued as a second change.
        customers.insertLocalUpdate(db, temp, "Mona", "97333000111", "Seef")
        standIn.close() // offline: the changes stay queued
        // With the backend down the worker still ends SUCCEEDED, and both changes stay queued.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(CustomerSyncWorker::class.java))
        assertEquals(2, customers.getPendingChangeIds(db).size)
        restartStandIn()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(CustomerSyncWorker::class.java))
        assertTrue(customers.getPendingChangeIds(db).isEmpty())
        val server = standIn.state.customers.last()
        val id = server.get("person_id").asInt
        assertEquals("97333000111" to "Seef", server.get("phone_number").asString to server.get("address_1").asString)
        // The local row now carries the server's person_id with the edited phone, and no negative
        // id is left.
        assertEquals("97333000111", DatabaseUtils.stringForQuery(db, "SELECT phone_number FROM customers WHERE person_id = ?", arrayOf("$id")))
        assertEquals(0L, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM customers WHERE person_id < 0", null))
    }
}
