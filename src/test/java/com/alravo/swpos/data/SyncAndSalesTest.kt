/*
 * Exercises the till's data layer end to end against the backend that the shared fixtures provide:
 * a catalog sync that fails part way and resumes, sales and returns uploaded or left pending,
 * payments forced to the computed total, a resend when the server names a different total, held
 * sales mirrored as suspended server sales, and a schema-version-1 file upgraded on open. The
 * tests read the local rows through the repositories and compare them with what standIn.state
 * recorded on the server side. db, api, key, ctx, standIn, syncCatalog, recordSale, line and
 * upload are not declared in this file.
 */
package com.alravo.swpos.data

import android.database.DatabaseUtils
import com.alravo.swpos.StandInTest
import com.alravo.swpos.network.SalePaymentDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncAndSalesTest : StandInTest() {
    /**
     * queryNumEntries returns a Long, which is why the expected table sizes below are mapped to
     * Long before comparing.
     */
    private fun count(table: String) = DatabaseUtils.queryNumEntries(db, table)
    /**
     * Decodes the sale's stored paymentsJson; the anonymous TypeToken subclass keeps the List
     * element type at run time for Gson, and the !! fails the test if no sale has this local id.
     */
    private fun payments(localId: Long): List<SalePaymentDto> =
        Gson().fromJson(sales.getSale(db, localId)!!.paymentsJson, object : TypeToken<List<SalePaymentDto>>() {}.type)

    @Test
    fun catalogSyncPullsEverythingAndResumesFromTheFailedStep() {
        // Filled by onStepStarted, so the resumed run can be checked step by step by its labels.
        val started = mutableListOf<String>()
        // `from` is the step index to start at; runBlocking drives the sync to its end on the test
        // thread.
        fun run(from: Int, locationId: Int) = runBlocking {
            SyncRunner().runFrom(from, api, key, db, ctx, locationId, onStepStarted = { _, label -> started += label }, onStepSucceeded = {})
        }
        // An unknown location makes the Items step fail; the run is recorded as failed there.
        try { run(0, 99); fail("Items should fail") } catch (e: Exception) { assertTrue(e.message!!, e.message!!.contains("422")) }
        val failed = SyncHistoryRepository().getRecentHistory(db).first()
        // Nine steps completed before the failure, so index 9 is the Items step, and that is why
        // the resume below passes 9.
        assertEquals("FAILED" to 9, failed.status to failed.stepsCompleted)
        started.clear()
        // Location 1 is known to the backend, so Items succeeds this time.
        run(9, 1)
        // The resume starts at Items and, the store being a restaurant, goes on through its steps.
        assertEquals(listOf("Items", "Customers", "Merchant", "Order types", "Delivery providers", "Floors", "Tables", "Payment type"), started)
        val done = SyncHistoryRepository().getRecentHistory(db).first()
        // The resume reuses the same history row (same id) and ends at 17 completed steps: the 9
        // done before plus the 8 labels started above.
        assertEquals(Triple(failed.id, "SUCCESS", 17), Triple(done.id, done.status, done.stepsCompleted))
        val s = standIn.state
        // Each count is compared with the list built from standIn.state or with a fixed size;
        // settings and subscription hold one row each.
        assertEquals(
            listOf(1, 1, s.taxClasses.size, s.registers.size, s.categories.size, s.locations.size, s.employees.size, s.giftcards.size,
                s.priceRules.size, s.items.size, s.customers.size, 3, 2, 2, 3).map(Int::toLong),
            listOf("settings", "subscription", "tax_classes", "registers", "categories", "locations", "employees", "giftcards",
                "price_rules", "items", "customers", "order_types", "delivery_providers", "floors", "restaurant_tables").map(::count),
        )
        // The merchant uuid lands in the res_uuid column of the single settings row (id 1).
        assertEquals(s.merchantUuid, DatabaseUtils.stringForQuery(db, "SELECT res_uuid FROM settings WHERE id = 1", null))
        assertEquals("Alravo Demo Cafe", DatabaseUtils.stringForQuery(db, "SELECT company FROM settings WHERE id = 1", null))
        // The Payment type step stores its result in the app preferences file; mode 0 is
        // MODE_PRIVATE.
        assertEquals("after", ctx.getSharedPreferences("swpos_app_prefs", 0).getString("payment_type", null))
    }

    @Test
    fun saleAndReturnAreUploadedAndANetworkErrorLeavesThemPending() {
        // The catalog must be local first: recordSale prices lines from the synced items and tax
        // classes.
        syncCatalog()
        // 2 x 1.200 shawarma, tax-exclusive at 10%: 2.640; the cash handed over is forced to it.
        val id = recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Cash" to 5.0))
        // 2 x 1.200 = 2.400, plus 10% = 2.640, so the 5.0 handed over is stored as 2.64.
        assertEquals(listOf(SalePaymentDto("Cash", 2.64)), payments(id))
        // upload reports success as true; the row is then marked SYNCED and gets the server's id
        // and receipt URL.
        assertTrue(upload(id))
        val row = sales.getSale(db, id)!!
        // getValue throws if the server holds no sale under that id, which fails the test.
        val server = standIn.state.sales.getValue(row.serverSaleId!!)
        assertEquals("SYNCED", row.syncStatus)
        assertEquals(server.get("receipt_url").asString, row.receiptUrl)
        assertEquals(2.64, server.get("total").asDouble, 1e-9)

        // One unit returned: 1 x 1.200 x 1.10 = 1.32, recorded as a negative quantity and a
        // negative cash amount.
        val ret = recordSale(line(2, "Chicken Shawarma", 1.2, -1), payments = listOf("Cash" to -1.32), isReturn = true)
        assertTrue(upload(ret))
        assertEquals("return", standIn.state.sales.getValue(sales.getSale(db, ret)!!.serverSaleId!!).get("mode").asString)
        assertTrue(standIn.state.calls.contains("POST /api/v1/sales"))

        val offline = recordSale(line(1, "Karak Tea", 0.3, 1), payments = listOf("Cash" to 0.3))
        // With the backend closed the upload meets a network error rather than a refusal.
        standIn.close()
        assertFalse(upload(offline))
        val pending = sales.getSale(db, offline)!!
        // A network error keeps the sale PENDING, unlike the FAILED status a server refusal gives
        // below.
        assertEquals("PENDING", pending.syncStatus)
        assertTrue(pending.syncError!!.isNotBlank())
        // The two earlier sales were synced, so only the offline one is still pending.
        assertEquals(listOf(offline), sales.getPendingSaleIds(db))
    }

    @Test
    fun paymentsAreForcedToTheTotalAndAMismatchedTotalIsRetried() {
        syncCatalog()
        // Split payments: the largest absorbs the difference; earlier payments that cover it all collapse.
        assertEquals(listOf(SalePaymentDto("Card", 1.0), SalePaymentDto("Cash", 1.64)),
            payments(recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Cash" to 5.0, "Card" to 1.0))))
        // The 3.0 card, listed first, already covers 2.640, so it is cut to 2.640 and the cash
        // payment disappears.
        assertEquals(listOf(SalePaymentDto("Card", 2.64)),
            payments(recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Card" to 3.0, "Cash" to 4.0))))
        // The till's tax table is stale (0%): the server names its total and the app resends with it.
        db.execSQL("UPDATE tax_classes SET percent = 0")
        db.execSQL("UPDATE locations SET default_tax_1_rate = 0")
        db.execSQL("UPDATE settings SET default_tax_1_rate = 0")
        val id = recordSale(line(2, "Chicken Shawarma", 1.2, 2), payments = listOf("Cash" to 2.4))
        // Amounts are stored in thousandths: 2 x 1.200 = 2400 with no tax.
        assertEquals(2400L, sales.getSale(db, id)!!.subtotalCents + sales.getSale(db, id)!!.taxCents)
        assertTrue(upload(id))
        val row = sales.getSale(db, id)!!
        // After the retry the row carries the server's figures: 2400 subtotal and 240 tax (10%).
        assertEquals(2400L to 240L, row.subtotalCents to row.taxCents)
        assertEquals(listOf(SalePaymentDto("Cash", 2.64)), payments(id))
        // Two posts: the first is refused with the server's total, and the second is sent with
        // that total.
        assertEquals(2, standIn.state.calls.count { it == "POST /api/vsw/sales" })
        // A refusal that names no total is not retried: the sale is FAILED with the server's reason.
        val bad = recordSale(line(999, "Gone", 1.0, 1), payments = listOf("Cash" to 1.0))
        assertFalse(upload(bad))
        // The server's reason is kept verbatim in syncError.
        assertEquals("FAILED" to "item_id 999 not found", sales.getSale(db, bad)!!.let { it.syncStatus to it.syncError })
    }

    @Test
    fun heldSaleIsMirroredAsASuspendedSaleAndDeleted() {
        syncCatalog()
        val holds = LocalHoldRepository()
        val mirror = SuspendedHoldSync()
        // mirror.api builds the API and key from the saved API settings; the !! fails if none are
        // saved.
        val (holdApi, holdKey) = mirror.api(ApiConfigStore(ctx))!!
        // Sends the hold's cart lines with the server sale id saved for hold 1, which is null
        // before the first push, and returns the id the server used.
        fun push(vararg cart: CartItem) = runBlocking {
            mirror.push(holdApi, holdKey, 1L, 1, 1, 1, 1, sales.cartLinesForServer(db, cart.toList(), 1), holds.serverSaleId(db, 1L))
        }.serverSaleId!!
        val shawarma = line(2, "Chicken Shawarma", 1.2, 2)
        // holdSale returns the new local hold id; 2640 is the hold total in thousandths (2 x 1.200
        // x 1.10).
        assertEquals(1L, holds.holdSale(db, 1, "Ali Hasan", listOf(shawarma), 2640))
        val id = push(shawarma)
        // Saving the id is what makes the next push update this suspended sale instead of creating
        // another.
        holds.saveServerSaleId(db, 1L, id)
        val suspended = standIn.state.sales.getValue(id)
        assertEquals(1 to 1, suspended.get("suspended").asInt to suspended.get("customer_id").asInt)
        // A changed hold updates the same suspended sale.
        assertEquals(id, push(shawarma, line(1, "Karak Tea", 0.3, 1)))
        assertEquals(2, standIn.state.sales.getValue(id).getAsJsonArray("cart_items").size())
        // Gone on the server: the hold is pushed again as a new suspended sale.
        runBlocking { mirror.deleteSale(holdApi, holdKey, id) }
        val again = push(shawarma)
        // A push carrying an id the server no longer has yields a new id, and the old one stays
        // gone.
        assertTrue(again != id && id !in standIn.state.sales)
        holds.saveServerSaleId(db, 1L, again)
        // Clearing a hold means deleting its server sale first and then the local row, leaving
        // both sides empty.
        runBlocking { mirror.deleteSale(holdApi, holdKey, holds.serverSaleId(db, 1L)!!) }
        holds.deleteHeldSale(db, 1L)
        assertTrue(standIn.state.sales.isEmpty() && holds.getHeldSaleDetail(db, 1L) == null)
    }

    @Test
    fun databaseFileFromTheFirstVersionIsUpgradedOnOpen() {
        // The tables a first-version file holds; every later table and column comes from onUpgrade.
        ctx.openOrCreateDatabase(SwposDbHelper.DATABASE_NAME, 0, null).use { old ->
            listOf(
                "settings (id INTEGER PRIMARY KEY)", "items (item_id INTEGER PRIMARY KEY)",
                "categories (id INTEGER PRIMARY KEY, name TEXT, parent_id INTEGER)", "locations (location_id INTEGER PRIMARY KEY)",
                "employees (id INTEGER PRIMARY KEY)", "customers (person_id INTEGER PRIMARY KEY)",
                "price_rules (id INTEGER PRIMARY KEY)", "registers (register_id INTEGER PRIMARY KEY)",
            ).forEach { old.execSQL("CREATE TABLE $it") }
            // Marking the file as version 1 makes the helper run onUpgrade from 1 up to
            // DATABASE_VERSION when db opens it.
            old.version = 1
        }
        assertEquals(SwposDbHelper.DATABASE_VERSION, db.version)
        // queryNumEntries throws on a missing table, so a zero sum shows that the three tables
        // were created and are empty.
        assertEquals(0L, count("local_sales") + count("held_sales") + count("register_sessions"))
    }
}
