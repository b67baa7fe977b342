/*
 * The rules and error paths issue 7's screens rest on, checked on their view models against the
 * backend stand-in: the tables' error texts, the held list's date range and local-only delete, and
 * the orders board's failed approval and failed "food ready".
 */
package com.alravo.swpos

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalHoldRepository
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.stubs.BackendStandIn
import com.alravo.swpos.ui.screens.HoldListViewModel
import com.alravo.swpos.ui.screens.OrdersViewModel
import com.alravo.swpos.ui.screens.TablesUiState
import com.alravo.swpos.ui.screens.TablesViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Tests the view models directly, with no screen. Robolectric supplies the Application and the
 * main looper that await() drains.
 */
@RunWith(RobolectricTestRunner::class)
class RestaurantRulesTest {
    private lateinit var backend: BackendStandIn
    /**
     * A getter, so each use fetches the current application context.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = SwposDbHelper.getInstance(app).writableDatabase

    @Before fun setUp() {
        // Starts the backend and applies its system properties; tearDown clears them before
        // closing it.
        backend = BackendStandIn.start().apply { applySystemProperties() }
    }

    @After fun tearDown() {
        backend.clearSystemProperties()
        backend.close()
        // Done last, after the backend is closed, so the next test starts from a reset database.
        SwposDbHelper.deleteAndReset(app)
    }

    /**
     * With no API settings saved, the tables model reports its own missing-config text. Once
     * settings are saved and restaurant mode is off on the backend, the server's message is shown
     * verbatim.
     */
    @Test fun tablesReportMissingSetupThenTheServersOwnMessage() {
        assertEquals(app.getString(R.string.tables_missing_config), TablesViewModel(app).settled().errorMessage)
        ApiConfigStore(app).saveConfig(backend.state.subdomain, backend.state.apiKey)
        synchronized(backend.state) { backend.state.restaurantMode = false }
        assertEquals("Merchant not found.", TablesViewModel(app).settled().errorMessage)
    }

    /**
     * The hold is made today. Its total argument follows the thousandths used by hold() in the
     * screens test: 0.1 × 1 × 1000 = 100.
     */
    @Test fun heldListSwapsAReversedRangeAndDeletesALocalOnlyHoldWithoutTheServer() {
        setUpStore(backend)
        val id = LocalHoldRepository().holdSale(db, null, null, listOf(CartItem(4, "Water 500ml", "6281234567890", 0.1)), 100)
        val model = HoldListViewModel(app)
        // From tomorrow to yesterday is a reversed range, yet the hold made today is still listed,
        // so the model swaps the ends.
        model.onFromDateChange(LocalDate.now().plusDays(1))
        model.onToDateChange(LocalDate.now().minusDays(1))
        await { model.uiState.value.heldSales.size == 1 }
        model.requestDelete(id)
        model.confirmDelete()
        await { model.uiState.value.heldSales.isEmpty() && model.uiState.value.pendingDeleteId == null }
        // The hold never received a server id, so deleting it must not make any DELETE call to the
        // backend.
        assertTrue(synchronized(backend.state) { backend.state.calls.none { it.startsWith("DELETE") } })
    }

    @Test fun ordersKeepTheirStateWhenApprovalOrFoodReadyFails() {
        setUpStore(backend)
        // A sale at table G1, paid 1.32 in cash for one item priced 1.2.
        val sale = LocalSalesRepository().insertPendingSale(db, 1, 1, 1, null, listOf(CartItem(2, "Chicken Shawarma", "SH-002", 1.2)),
            listOf("Cash" to 1.32), tableName = "G1", tableUuid = "table-g1")
        // A pager the restaurant service never issued: ringing it fails there.
        LocalSalesRepository().savePager(db, sale, "0099", "unknown-token")
        // The menu order is placed directly on the backend state under its lock. The reply body is
        // a JsonObject holding the order's uuid.
        val uuid = synchronized(backend.state) {
            (backend.state.placeMenuOrder(JsonParser.parseString("""{"lines":[{"item_id":1,"quantity":1}]}""").asJsonObject).body as JsonObject)
                .get("uuid").asString
        }
        val model = OrdersViewModel(app)
        model.openMenuOrder(uuid)
        // Waits until the order has loaded and is awaiting approval, so approveMenuOrder acts on a
        // loaded order.
        await { model.uiState.value.menuOrder?.awaitingApproval() == true && !model.uiState.value.menuOrderLoading }
        // Another till approves it first.
        synchronized(backend.state) { backend.state.approveMenuOrder(uuid) }
        // The order was approved on the backend first, so this approval fails.
        model.approveMenuOrder()
        await { model.uiState.value.menuOrderApproveError != null }
        // After the failure the approving flag must be back to false.
        assertFalse(model.uiState.value.approvingMenuOrder)
        // The sale has to be in the model's list before openOrder can select it.
        await { model.uiState.value.sales.any { it.id == sale } }
        model.openOrder(sale)
        model.onFoodReady()
        await { model.uiState.value.foodReadyError == app.getString(R.string.orders_food_ready_failed) }
        // After the failed ring the sale is still not marked food ready, and the marking flag has
        // been reset.
        assertTrue(model.uiState.value.sales.single { it.id == sale }.let { !it.foodReady && !model.uiState.value.markingFoodReady })
    }

    /**
     * Waits until the tables model stops loading, then returns the state it settled on.
     */
    private fun TablesViewModel.settled(): TablesUiState {
        await { !uiState.value.isLoading }
        return uiState.value
    }

    /**
     * Polls for up to 20 seconds (20,000,000,000 ns). Each round runs the main looper's queued
     * tasks so work posted there advances. The 20 ms sleep gives background threads time, and a
     * timeout fails with "timed out".
     */
    private fun await(condition: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
