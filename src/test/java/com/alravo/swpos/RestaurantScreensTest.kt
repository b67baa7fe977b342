/*
 * Issue 7's jobs, driven through the real UI from MainActivity against the backend and printer
 * stand-ins (restaurant mode on in the seed): tables by floor and picked for the POS, pagers rung
 * again and acknowledged by push, held sales filtered, printed, deleted and resumed, the orders
 * board (approve, food ready, done, filters, auto refresh) and a new-order push opening its order.
 * The store is set up as on a first run (API settings saved, full catalog sync, register opened);
 * sales, holds and pagers are made through the app's own data classes, diners act at the stand-in.
 */
package com.alravo.swpos

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalHoldRepository
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.RestaurantCatalogSync
import com.alravo.swpos.data.SuspendedHoldSync
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.pager.MenuOrderLaunch
import com.alravo.swpos.pager.PagerMessagingService
import com.alravo.swpos.stubs.BackendStandIn
import com.alravo.swpos.stubs.PrinterStandIn
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs on Robolectric with native graphics and a fixed 960×600 dp landscape mdpi screen, so every
 * test gets the same layout.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class RestaurantScreensTest {
    /**
     * The rule starts no activity; openTile or the push test launches MainActivity itself.
     */
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var backend: BackendStandIn
    /**
     * Only the held-sales test starts a printer. tearDown closes it when present.
     */
    private var printer: PrinterStandIn? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private val ctx: Context get() = appContext
    private val db get() = SwposDbHelper.getInstance(ctx).writableDatabase

    @Before fun setUp() {
        backend = BackendStandIn.start().apply { applySystemProperties() }
        backend.state.updateVersion = "1.9.1"
        setOnline(true)
        // Granting the notification permission lets a push post the notification that the
        // menu-order test reads back.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        setUpStore(backend)
        // The register is already open on the server, so logIn goes straight from the store choice
        // to the tiles without an opening form.
        openRegisterOnServer(backend, mapOf("Cash" to 0.0, "Card" to 0.0))
    }

    @After fun tearDown() {
        scenario?.close()
        printer?.close()
        // Consumes any menu-order launch a test left behind, so it cannot leak into the next test.
        MenuOrderLaunch.consume()
        backend.clearSystemProperties()
        backend.close()
        SwposDbHelper.deleteAndReset(ctx)
    }

    /**
     * Three tables are shown, and the Terrace floor leaves only T1. After going back, the POS is
     * opened and then the tables tile, and picking G2 shows it as the POS's selected table.
     */
    @Test fun tablesFilterByFloorAndPickOneForThePos() {
        openTile(R.string.main_tile_tables)
        listOf("G1", "G2", "T1").forEach(::waitFor)
        tap("Terrace")
        waitGone("G1"); rule.onNodeWithText("T1").assertExists(); shot("tables")
        back()
        // The logout tile disappearing marks that the main menu has been left for the POS.
        tap(s(R.string.main_tile_sales)); waitGone(s(R.string.main_tile_logout))
        tap(s(R.string.main_tile_tables))
        tap("G2")
        waitFor(s(R.string.pos_selected_table, "G2"))
    }

    @Test fun pagersRingAgainAndShowTheDinersReplyFromAPush() {
        val token = "pager-token-1"
        // Registers pager 0042 and marks it ready. The backend then holds exactly one pager, which
        // single() relies on.
        runBlocking {
            RestaurantCatalogSync().registerPager(db, "0042", token)
            RestaurantCatalogSync().markPagerReady(db, token)
        }
        // The kitchen rang it two minutes ago, so ringing again is offered.
        val pager = synchronized(backend.state) {
            // Back-dates the last call by 120 seconds on the backend's pager record.
            backend.state.pagers.single().apply { addProperty("last_called_at", Instant.now().minusSeconds(120).toString()) }
        }
        openTile(R.string.main_tile_pagers)
        waitFor(s(R.string.pos_pager_number, "0042"))
        tap(s(R.string.pager_ring_again))
        // Two calls are expected on the backend after the ring-again tap.
        rule.waitUntil(20_000) { synchronized(backend.state) { backend.state.pagerCalls.size == 2 } }
        waitFor(s(R.string.pager_call_count_badge, 2)); shot("pagers")
        standIn("pagers/ack?number=0042", "")
        // Copied under the lock so the push below reads a fixed snapshot, including the
        // acknowledgement time just set.
        val acked = synchronized(backend.state) { pager.deepCopy() }
        push(mapOf("type" to "pager_ack", "pager_uuid" to acked.get("uuid").asString, "number" to "0042", "call_count" to "2",
            "acknowledged_at" to acked.get("acknowledged_at").asString, "merchant_uuid" to backend.state.merchantUuid))
        // The diner's reply text may carry a value after its fixed part, so it is matched as a
        // substring with an empty argument.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(s(R.string.pager_on_my_way, ""), substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun heldSalesFilterPrintDeleteAndResumeOnThePos() {
        printer = PrinterStandIn.start().also { PrinterConfigStore(ctx).saveConfig("network", it.host, it.port, null) }
        // Two Karak Tea at 0.3 give a total of round(0.3 × 2 × 1000) = 600 thousandths. This hold
        // is also pushed to the server.
        val ali = hold(1, "Ali Hasan", CartItem(1, "Karak Tea", "KT-001", 0.3, quantity = 2), toServer = true)
        // The walk-in hold stays local-only and shows under the walk-in name.
        val walkIn = hold(null, null, CartItem(4, "Water 500ml", "6281234567890", 0.1), toServer = false)
        val serverId = LocalHoldRepository().serverSaleId(db, ali)!!
        openTile(R.string.main_tile_hold_list)
        val walkInName = s(R.string.common_walk_in)
        waitFor("Ali Hasan"); waitFor(walkInName); shot("held-sales")
        // The name "ali" and the mobile "111222" each hide the walk-in hold. The walk-in's local
        // id hides Ali's hold.
        type(s(R.string.hold_filter_customer_name), "ali"); waitGone(walkInName)
        type(s(R.string.hold_filter_customer_name), ""); type(s(R.string.hold_filter_customer_mobile), "111222"); waitGone(walkInName)
        type(s(R.string.hold_filter_customer_mobile), ""); type(s(R.string.hold_filter_sales_id), walkIn.toString()); waitGone("Ali Hasan")
        tap(s(R.string.hold_filter_clear)); waitFor("Ali Hasan")
        // Opens the from-date picker and accepts its preselected date. The field then shows
        // today's date in dd MMM yyyy with US month names.
        tap(s(R.string.sales_from)); rule.onNode(hasText(s(R.string.action_ok))).performClick()
        waitFor(LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)))
        waitFor("Ali Hasan"); waitFor(walkInName)
        type(s(R.string.hold_filter_customer_name), "ali"); waitGone(walkInName)
        tap(s(R.string.hold_print)); waitFor(s(R.string.pos_receipt_printed))
        // Printing the one filtered hold sends exactly one job.
        assertEquals(1, printer!!.awaitJobs(1).size)
        tap(s(R.string.hold_delete))
        // Both the list button and the dialog's confirm button say delete. Requiring a dialog
        // ancestor picks the confirm button.
        val confirm = hasText(s(R.string.hold_delete)) and hasAnyAncestor(isDialog())
        rule.waitUntil(20_000) { rule.onAllNodes(confirm).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(confirm).performClick()
        waitGone("Ali Hasan")
        // Ali's hold had a server sale id, so deleting it also removes that sale from the backend.
        assertFalse(synchronized(backend.state) { serverId in backend.state.sales })
        tap(s(R.string.hold_filter_clear))
        // Only the walk-in hold is left, and resuming it loads its Water item back into the POS.
        tap(s(R.string.hold_resume))
        waitFor("Water 500ml")
    }

    @Test fun ordersBoardApprovesMarksFiltersAndRefreshesItself() {
        // A G1 sale with pager 0007 registered and saved on it, plus a menu order from table T1,
        // gives the board one row of each kind.
        val sale = sale("G1", "table-g1")
        val token = "sale-pager-1"
        runBlocking { RestaurantCatalogSync().registerPager(db, "0007", token) }
        LocalSalesRepository().savePager(db, sale, "0007", token)
        val menu = placeMenuOrder("table-t1")
        openTile(R.string.main_tile_orders)
        waitFor(s(R.string.orders_table, "T1")); waitFor(s(R.string.orders_table, "G1")); shot("orders")
        tap(s(R.string.orders_table, "T1"))
        tap(s(R.string.menu_order_approve)); waitFor(s(R.string.menu_order_approved)); shot("menu-order")
        // Approving on the screen changes the backend order's status to "approved".
        assertEquals("approved", synchronized(backend.state) { backend.state.menuOrders.getValue(menu).get("order_status").asString })
        tap(s(R.string.action_close)); waitGone(s(R.string.orders_column_details))
        tap(s(R.string.orders_table, "G1"))
        tap(s(R.string.orders_food_ready)); waitFor(s(R.string.orders_ready_badge))
        // Food ready rings pager 0007 once on the backend.
        assertEquals(1, synchronized(backend.state) { backend.state.pagerCalls.size })
        tap(s(R.string.orders_done)); waitGone(s(R.string.orders_done_sending))
        // After done, the test waits for the backend's pager status field to read 3.
        rule.waitUntil(20_000) { synchronized(backend.state) { backend.state.pagers.single().get("status").asInt == 3 } }
        tap(s(R.string.action_close)); waitGone(s(R.string.orders_column_details))
        // The T1 filter hides the G1 row. The pending filter then shows none, since T1 is already
        // approved, and the all filter brings G1 back.
        tap("T1"); waitGone(s(R.string.orders_table, "G1"))
        tap(s(R.string.menu_order_pending)); waitFor(s(R.string.orders_none_pending))
        tap(s(R.string.common_all)); waitFor(s(R.string.orders_table, "G1"))
        // Placed while the board is open; G2 has to appear with no tap.
        placeMenuOrder("table-g2")
        waitFor(s(R.string.orders_table, "G2"))
    }

    @Test fun menuOrderPushNotifiesAndItsTapOpensTheOrderAfterLogin() {
        val uuid = placeMenuOrder("table-t1")
        push(mapOf("type" to "menu_order", "order_uuid" to uuid, "merchant_uuid" to backend.state.merchantUuid,
            "title" to "New order", "body" to "Table T1"))
        // Exactly one notification is expected. Its content intent's saved intent launches the
        // activity as a tap on it would.
        val notification = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        scenario = ActivityScenario.launch(shadowOf(notification.contentIntent).savedIntent)
        // The order detail opens only after login. Afterwards the launch has been taken, so the
        // replay cache is empty.
        logIn()
        waitFor(s(R.string.menu_order_approve)); waitFor("Chicken Shawarma", substring = true)
        assertTrue(MenuOrderLaunch.orders.replayCache.isEmpty())
    }

    // ---- helpers ----

    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits first, then clicks the first match, so a text that appears more than once does not
     * fail the tap.
     */
    private fun tap(text: String) { waitFor(text); rule.onAllNodes(hasText(text)).onFirst().performClick() }
    /**
     * onNode requires exactly one matching field, and SetText replaces the field's whole text.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label))
        .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    /**
     * Goes back through the activity's dispatcher, as the system back button would.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun shot(name: String) = scenario!!.onActivity { shot(it, "issue7-$name") }

    /**
     * Each tap waits for its text, so no separate waits are needed here.
     */
    private fun logIn() {
        tap("admin"); "1234".forEach { tap(it.toString()) }
        tap("Front Counter")
    }

    /**
     * Launches a fresh activity each time, then logs in and opens the tile.
     */
    private fun openTile(label: Int) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        logIn()
        tap(s(label))
    }

    /** A held sale as the POS keeps it, pushed to the server as a suspended sale when asked. */
    private fun hold(customerId: Int?, name: String?, item: CartItem, toServer: Boolean): Long {
        val repo = LocalHoldRepository()
        // Converts the line total to thousandths, e.g. 0.1 × 1 → 100.
        val cents = Math.round(item.unitPrice * item.quantity * 1000)
        val id = repo.holdSale(db, customerId, name, listOf(item), cents)
        if (toServer) runBlocking {
            // The !! requires API settings to be saved already, which setUp does through
            // setUpStore.
            val (api, key) = SuspendedHoldSync().api(ApiConfigStore(ctx))!!
            val result = SuspendedHoldSync().push(api, key, id, 1, 1, 1, customerId,
                listOf(SaleCartItemDto(item.itemId, item.quantity, item.unitPrice)), null)
            // Storing the server sale id is what lets deleting the hold later remove it from the
            // server as well.
            repo.saveServerSaleId(db, id, result.serverSaleId!!)
        }
        return id
    }

    private fun sale(table: String, tableUuid: String): Long = LocalSalesRepository().insertPendingSale(
        db, 1, 1, 1, null, listOf(CartItem(2, "Chicken Shawarma", "SH-002", 1.2)), listOf("Cash" to 1.32),
        tableName = table, tableUuid = tableUuid,
    )

    /** A diner's phone orders from the table's menu at the stand-in; returns the order's uuid. */
    private fun placeMenuOrder(tableUuid: String): String =
        standIn("menu-orders", """{"table_uuid":"$tableUuid","lines":[{"item_id":2,"quantity":1}]}""").get("uuid").asString

    private fun standIn(path: String, json: String): JsonObject {
        val request = Request.Builder().url("${backend.url}/stand-in/$path")
            .post(json.toRequestBody("application/json".toMediaType())).build()
        // use() closes the response once the body has been read.
        return OkHttpClient().newCall(request).execute().use { com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Creates the messaging service through Robolectric and hands it the message directly, on the
     * same entry point a real push arrives through.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.setupService(PagerMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("pos@fcm").setData(data).build())
}
