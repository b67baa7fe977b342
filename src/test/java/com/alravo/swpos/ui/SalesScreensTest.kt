/*
 * Issue 10's jobs, driven through the real UI from MainActivity against the backend and printer
 * stand-ins: a quick sale paid in cash (recorded, synced, printed, new sale), by BenefitPay QR
 * (paid outside through the stand-in) and by pay link (cancelled); the sales list (dates, status,
 * detail, resync one and all, reprint); customers (letter index, search, create, edit, resync).
 * The store is set up the way the app does it on a first run (API settings, catalog sync), the
 * register is already open on the server, and the printer is a network printer on the stand-in.
 */
package com.alravo.swpos.ui

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.MainActivity
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.appContext
import com.alravo.swpos.setOnline
import com.alravo.swpos.setUpStore
import com.alravo.swpos.shot
import com.alravo.swpos.stubs.BackendStandIn
import com.alravo.swpos.stubs.PrinterStandIn
import com.alravo.swpos.stubs.json
import com.alravo.swpos.stubs.num
import com.alravo.swpos.stubs.str
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Drives MainActivity through Compose semantics on a landscape mdpi screen, 960 by 600 dp, with
 * native graphics so screenshots hold real pixels; each test gets a new backend, printer and
 * database from setUp and tearDown.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class SalesScreensTest {
    // Effects on a standard test dispatcher, so a coroutine back from Dispatchers.IO resumes on the
    // main thread as in the app (as StartFlowTest does).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so appContext is read each time it is used.
     */
    private val ctx get() = appContext
    private lateinit var backend: BackendStandIn
    private lateinit var printer: PrinterStandIn
    /**
     * Nullable so that tearDown can run when a test never launched the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // The system properties are set before the app starts, so the app's network calls reach
        // this backend.
        backend = BackendStandIn.start().apply { applySystemProperties() }
        backend.state.updateVersion = "1.9.1"
        printer = PrinterStandIn.start()
        setOnline(true)
        // The register is already open on the server; receipts go to the stand-in printer.
        backend.state.openRegister(json("register_id" to 1, "employee_id" to 1))
        // Receipts go to localhost at the printer's port.
        PrinterConfigStore(ctx).saveConfig(PrinterConfigStore.TYPE_NETWORK, "localhost", printer.port, null)
        // With auto-print on, a finished sale prints with no tap, which is what printer.awaitJobs
        // checks.
        AppPreferencesStore(ctx).setAutoPrintEnabled(true)
    }

    @After fun tearDown() {
        scenario?.close()
        backend.clearSystemProperties()
        backend.close()
        printer.close()
        // Removes the database so the next test starts with no stored data.
        SwposDbHelper.deleteAndReset(ctx)
    }

    /**
     * Tests look up texts by resource id, with format arguments, instead of hard-coding them.
     */
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)
    /**
     * Polls for up to 20 seconds for any node whose text contains the given text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The whole text must match, for counts where a substring would also accept a longer text.
     */
    private fun waitForExact(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /** Waits for [check], letting the app's main-thread work run in between. */
    private fun waitUntil(check: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); synchronized(backend.state) { check() } }
    /**
     * The node must carry both the text and a click action; onNode then needs exactly one match or
     * it fails.
     */
    private fun tap(text: String, substring: Boolean = false) {
        val node = hasText(text, substring) and hasClickAction()
        rule.waitUntil(20_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(node).performClick()
    }
    /**
     * Each digit is tapped as its own keypad key.
     */
    private fun keys(digits: String) = digits.forEach { tap(it.toString()) }
    /**
     * Finds the field by the label it shows and replaces its whole content through SetText instead
     * of typing.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label))
        .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    private fun shot(name: String) = scenario!!.onActivity { shot(it, name) }
    /** A dialog is its own window: draws the latest one's decor view. */
    private fun dialogShot(name: String) {
        // The most recently shown dialog is drawn; createBitmap throws if its view has not been
        // measured to a nonzero size.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The folder target/screenshots has to exist for the write to succeed.
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Starts the app, logs in as admin on the front counter and opens the Main tile [tile]. */
    private fun openFromMain(tile: Int, beforeTile: () -> Unit = {}) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Picks the admin user, enters 1234 on the keypad, then picks the register.
        tap("admin"); keys("1234"); tap("Front Counter")
        // beforeTile runs after Main is shown and before the tile opens, so server state can
        // change in between.
        waitFor(s(tile)); beforeTile(); tap(s(tile))
    }

    /**
     * A blocking empty-body POST to a backend control path, such as one that marks a BenefitPay
     * payment paid or failed; the response is closed at once.
     */
    private fun post(path: String) = OkHttpClient().newCall(
        Request.Builder().url(backend.url + path).post(ByteArray(0).toRequestBody()).build(),
    ).execute().close()

    @Test fun quickSaleInCashIsRecordedSyncedPrintedAndANewSaleStarts() {
        setUpStore(backend)
        openFromMain(R.string.main_tile_quick_sales)
        waitFor(s(R.string.quick_sales_pay_action))
        // With nothing keyed, Pay is disabled.
        rule.onNodeWithText(s(R.string.quick_sales_pay_action)).assertIsNotEnabled()
        // Keys enter thousandths: 1250 is 1.250, + starts a second amount of 0.500, summed to
        // 1.750.
        keys("1250"); tap("+"); keys("500")
        waitFor("1.250+0.500 = BD 1.750")
        tap(s(R.string.quick_sales_pay_action))
        waitFor(s(R.string.quick_sales_confirm_cash_title)); shot("quick-sales-cash"); dialogShot("quick-sales-confirm")
        tap(s(R.string.quick_sales_confirm_cash_action))
        waitFor(s(R.string.pos_sale_complete))
        // The sale is uploaded in the background, so the test waits for it on the server.
        waitUntil { backend.state.sales.size == 1 }
        assertEquals(1.75, backend.state.sales.values.single().num("total")!!, 0.0001)
        waitFor(s(R.string.sales_status_synced))
        // Auto-print has sent exactly one receipt.
        assertEquals(1, printer.awaitJobs(1).size)
        shot("quick-sales-receipt")
        tap(s(R.string.pos_new_sale))
        // A new sale starts at zero with Pay disabled again.
        waitFor("BD0.000")
        rule.onNodeWithText(s(R.string.quick_sales_pay_action)).assertIsNotEnabled()
    }

    @Test fun quickSaleByBenefitPayQrIsPaidOutsideAndAPaylinkCanBeCancelled() {
        setUpStore(backend)
        openFromMain(R.string.main_tile_quick_sales)
        waitFor(s(R.string.quick_sales_pay_action))
        // 2000 is 2.000, paid by QR.
        keys("2000"); tap(s(R.string.quick_sales_pay_qr)); tap(s(R.string.quick_sales_pay_action))
        waitFor(s(R.string.quick_sales_waiting_customer)); shot("quick-sales-qr")
        // The backend created exactly one payment reference for the QR.
        val qrRef = synchronized(backend.state) { backend.state.benefitPayments.keys.single() }
        rule.onNodeWithText(s(R.string.pos_benefitpay_reference, qrRef)).assertIsDisplayed()
        // Marks the payment paid on the backend; the app picks this up while it waits.
        post("/stand-in/benefitpay/pay?reference=$qrRef")
        waitFor(s(R.string.pos_sale_complete))
        waitUntil { backend.state.sales.size == 1 }
        assertEquals(2.0, backend.state.sales.values.single().num("total")!!, 0.0001)

        tap(s(R.string.pos_new_sale))
        // 3000 is 3.000, now by pay link.
        keys("3000"); tap(s(R.string.quick_sales_pay_paylink)); tap(s(R.string.quick_sales_pay_action))
        waitFor(s(R.string.quick_sales_waiting_payment))
        rule.onNodeWithText(s(R.string.quick_sales_share_paylink)).assertIsDisplayed()
        tap(s(R.string.action_cancel))
        waitFor(s(R.string.quick_sales_pay_action))
        // Taken as the pay link's reference, the later of the two entries.
        val linkRef = synchronized(backend.state) { backend.state.benefitPayments.keys.last() }
        // Cancelling in the app cancels the payment on the backend.
        waitUntil { backend.state.benefitPayments.getValue(linkRef).status == "cancelled" }
        // Still one sale: the cancelled link recorded none.
        assertEquals(1, backend.state.sales.size)
    }

    @Test fun quickSaleCheckoutNeedsANetworkAndShowsAFailedPayment() {
        setUpStore(backend)
        openFromMain(R.string.main_tile_quick_sales)
        keys("1000"); tap(s(R.string.quick_sales_pay_qr))
        // Offline before Pay, so the QR request is refused with a network message.
        setOnline(false)
        tap(s(R.string.quick_sales_pay_action))
        waitFor(s(R.string.quick_sales_need_network))
        setOnline(true)
        tap(s(R.string.quick_sales_pay_action))
        waitFor(s(R.string.quick_sales_waiting_customer))
        // Marks the QR payment failed on the backend.
        post("/stand-in/benefitpay/fail?reference=" + synchronized(backend.state) { backend.state.benefitPayments.keys.single() })
        waitFor(s(R.string.quick_sales_payment_failed))
        rule.onNodeWithText(s(R.string.action_retry)).assertIsDisplayed()
        // A failed payment records no sale.
        assertEquals(0, backend.state.sales.size)
    }

    @Test fun quickSaleSendsTheCashierToOpenTheRegisterFirst() {
        setUpStore(backend)
        // Another device closes the shift before the quick sale opens.
        openFromMain(R.string.main_tile_quick_sales) {
            // A closedAt value on the last register log marks the shift closed; it is set after
            // login but before the tile opens.
            synchronized(backend.state) { backend.state.registerLogs.last().closedAt = "2025-01-01 00:00:00" }
        }
        // The quick sale sends the cashier to open the register.
        waitFor(s(R.string.register_open_title))
    }

    /** Two pending sales stored the way the POS stores them, one dated two days back. */
    private fun storeTwoSales() {
        val db = SwposDbHelper.getInstance(ctx).writableDatabase
        val repo = LocalSalesRepository()
        // Inserts a pending one-line sale paid in cash for the full price.
        fun sale(price: Double) = repo.insertPendingSale(
            db, 1, 1, 1, null, listOf(CartItem(itemId = 1, name = "Karak Tea", itemNumber = "KT-001", unitPrice = price, quantity = 1)),
            listOf("cash" to price),
        )
        val older = sale(0.5)
        // An ISO local date-time two days before today, at 09:30.
        val twoDaysBack = LocalDate.now().minusDays(2).toString() + "T09:30:00"
        // Moves the older sale's creation time so the date filter can tell the two apart.
        db.update("local_sales", ContentValues().apply { put("created_at", twoDaysBack) }, "id = ?", arrayOf(older.toString()))
        sale(0.25)
    }

    @Test fun salesListFiltersOpensResyncsAndReprints() {
        setUpStore(backend)
        openFromMain(R.string.main_tile_sales_list)
        waitFor(s(R.string.sales_none))
        // Stored once the app is up, so the start-up sync leaves them pending for the list's resync.
        storeTwoSales()
        // Neither stored sale is synced yet.
        tap(s(R.string.sales_status_synced)); waitFor(s(R.string.sales_none))
        tap(s(R.string.sales_status_pending)); waitFor(s(R.string.sales_list_count, 2))
        shot("sales-list")

        // From today: the older sale drops out; resync the one left.
        pickDate(s(R.string.sales_from), LocalDate.now().minusDays(30), LocalDate.now())
        // An exact match, since a substring match could accept a different count text.
        waitForExact(s(R.string.sales_list_count, 1))
        // Sync uploads only the one sale still listed.
        tap(s(R.string.sales_sync))
        waitFor(s(R.string.sales_sync_updated))
        assertEquals(1, backend.state.sales.size)

        // Back to the older sale's day, every status: resync both.
        pickDate(s(R.string.sales_from), LocalDate.now(), LocalDate.now().minusDays(2))
        tap(s(R.string.sales_status_all)); waitForExact(s(R.string.sales_list_count, 2))
        // Resync sends both sales; the server ends with two, so the one already synced is not
        // stored twice.
        tap(s(R.string.sales_resync))
        waitFor(s(R.string.sales_resync_updated, 2))
        assertEquals(2, backend.state.sales.size)

        // Opens the detail of the sale whose order number text includes 1001.
        tap(s(R.string.sales_order_number, "1001"), substring = true)
        waitFor(s(R.string.sales_items)); waitFor("Karak Tea"); dialogShot("sales-detail")
        tap(s(R.string.sales_reprint))
        waitFor(s(R.string.pos_receipt_printed))
        // These sales were stored directly, not through checkout, so the reprint is the printer's
        // only job.
        assertEquals(1, printer.awaitJobs(1).size)
    }

    /** Opens the date field [label] (now at [current]), pages the picker to [date]'s month and confirms that day. */
    private fun pickDate(label: String, current: LocalDate, date: LocalDate) {
        tap(label)
        // Matches the day by its accessible label, written in US English as month, day and year.
        val day = hasText(date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true) and hasClickAction()
        val step = if (date.isAfter(current)) "next month" else "previous month"
        // Turns at most three months; return@repeat only ends that pass, and later passes find the
        // day and turn nothing.
        repeat(3) {
            if (rule.onAllNodes(day).fetchSemanticsNodes().isNotEmpty()) return@repeat
            rule.onNode(hasContentDescription(step, substring = true, ignoreCase = true)).performClick()
            rule.waitForIdle()
        }
        // Clicks the first match, in case the label matches more than one node.
        rule.onAllNodes(day)[0].performClick()
        tap(s(R.string.action_ok))
    }

    @Test fun customersAreFoundCreatedEditedAndResynced() {
        // Enough customers that John sits below the fold, so the letter index has to scroll.
        synchronized(backend.state) {
            // Thirty extra customers sorted under A, with ids 100 to 129 and distinct phone
            // numbers.
            repeat(30) { i ->
                backend.state.customers += json("person_id" to 100 + i, "first_name" to "Aaron", "full_name" to "Aaron %02d".format(i),
                    "phone_number" to "9730000%04d".format(i), "balance" to 0, "points" to 0)
            }
        }
        // The store is set up after they are added, so the catalog sync brings them in.
        setUpStore(backend)
        openFromMain(R.string.main_tile_customers)
        waitFor("Aaron 00")
        rule.onNodeWithText("John Smith").assertDoesNotExist()
        // Presses J on the letter index by touch down and up, which scrolls the list to that
        // letter.
        rule.onNodeWithText("J").performTouchInput { down(center); up() }
        waitFor("John Smith"); shot("customers")

        // Search matches names and phone digits alike; each query narrows the list.
        type(s(R.string.customer_search), "fatima"); waitFor("97336555444")
        type(s(R.string.customer_search), "97339"); waitFor("John Smith")
        rule.onNodeWithText("Fatima Ahmed").assertDoesNotExist()
        tap(s(R.string.customer_clear_search))

        tap(s(R.string.customer_add))
        // Saving an empty form shows the first-name error.
        tap(s(R.string.action_save))
        waitFor(s(R.string.customer_first_name_required))
        type(s(R.string.customer_first_name), "Mona")
        type(s(R.string.customer_phone), "97311223344")
        shot("customers-new")
        tap(s(R.string.action_save))
        waitUntil { backend.state.customers.any { it.str("first_name") == "Mona" } }
        // The id the server gave the new customer.
        val serverId = synchronized(backend.state) { backend.state.customers.single { it.str("first_name") == "Mona" }.num("person_id")!!.toInt() }
        val db = SwposDbHelper.getInstance(ctx).readableDatabase
        // The local row is rewritten with the server's id once the customer syncs.
        waitUntil {
            db.rawQuery("SELECT person_id FROM customers WHERE first_name = 'Mona'", null).use { it.moveToFirst() && it.getInt(0) == serverId }
        }

        // Edit while the key is wrong: the change waits; resync once the key is right again.
        ApiConfigStore(ctx).saveConfig(backend.state.subdomain, "wrong-key")
        type(s(R.string.customer_search), "Mona"); waitFor("97311223344"); tap("97311223344", substring = true)
        waitFor(s(R.string.customer_edit))
        type(s(R.string.customer_address), "Road 7")
        tap(s(R.string.action_save))
        waitUntil {
            db.rawQuery("SELECT COUNT(*) FROM local_customer_changes WHERE sync_status = 'FAILED'", null).use { it.moveToFirst() && it.getInt(0) > 0 }
        }
        // Puts the right key back; the failed change is retried only through Resync.
        ApiConfigStore(ctx).saveConfig(backend.state.subdomain, backend.state.apiKey)
        waitFor("97311223344"); tap("97311223344", substring = true)
        // The edit screen flags that the customer is not synced.
        waitFor(s(R.string.customer_not_synced)); shot("customers-edit")
        tap(s(R.string.sales_resync))
        // The server now has the edited address.
        waitUntil { backend.state.customers.single { it.str("first_name") == "Mona" }.str("address_1") == "Road 7" }
        // The not-synced flag goes away once the change is accepted.
        waitUntil { rule.onAllNodes(hasText(s(R.string.customer_not_synced))).fetchSemanticsNodes().isEmpty() }
    }
}
