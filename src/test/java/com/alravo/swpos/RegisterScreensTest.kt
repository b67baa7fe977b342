/*
 * Issue 6's jobs, driven through the real UI from MainActivity against the backend and printer
 * stand-ins: opening the register after login (online, and offline then replayed from the register
 * hub), the cash drawer, closing with and without the printed Z report, the sales report, the item
 * catalogue and the data browser; wrong amounts are refused on the way.
 */
package com.alravo.swpos

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.stubs.BackendStandIn
import com.alravo.swpos.stubs.PrinterStandIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class RegisterScreensTest {
    /**
     * The rule starts no activity itself, so each test launches MainActivity through logIn. The
     * StandardTestDispatcher is passed as the effect context for compositions.
     */
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var backend: BackendStandIn
    /**
     * This stays null until logIn launches the activity, so tearDown can hand closeHost a null
     * scenario.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // A fresh backend is made for every test, and status() reads the register state from it.
        backend = startStore()
    }

    @After fun tearDown() {
        closeHost(scenario, backend)
    }

    /**
     * Resolves a string resource with format arguments so the test matches the app's own texts.
     * For example, s(R.string.register_previous_closing, "102.000") fills the figure into that
     * resource.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    /**
     * Polls for up to 20 seconds until any node shows exactly this text. On a timeout or any other
     * failure it takes a screenshot named "fail-" plus the first 20 characters of the text, then
     * rethrows so the test still fails.
     */
    private fun waitFor(text: String) = try { rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { shot("fail-" + text.take(20)); throw e }
    /**
     * onNodeWithText fails when none or more than one node matches, so each call here follows a
     * waitFor on the same text.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Matches editable nodes that also carry the label text. They come back in tree order, which
     * is why callers pick one by index.
     */
    private fun fields(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))
    /** Sets a field's text the way the on-screen keyboard does (through its SetText action). */
    private fun enter(label: String, index: Int, text: String) =
        fields(label)[index].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    /**
     * The !! throws if this is called before logIn has launched the activity.
     */
    private fun shot(name: String) = scenario!!.onActivity { shot(it, name) }
    /**
     * Reads register 1's status while holding the state object's monitor, so the read does not
     * interleave with other code synchronized on it.
     */
    private fun status() = synchronized(backend.state) { backend.state.registerStatus(1) }

    /** Launches, logs in as admin at Front Counter and waits for the opening form. */
    private fun logIn() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // "1" belongs to the PIN pad, so waiting for it means the PIN screen is up.
        waitFor("admin"); tap("admin"); waitFor("1")
        "1234".forEach { tap(it.toString()) }
        waitFor("Front Counter"); tap("Front Counter")
        waitFor(s(R.string.register_open_hint))
    }

    /** Counts [cash] and [card] into the opening form and submits it. */
    private fun open(cash: String, card: String) {
        // The opening form has two fields with the same label. Index 0 takes the Cash amount and
        // index 1 the Card amount, as the asserted maps confirm, e.g. open("100", "0") gives Cash
        // 100.0 and Card 0.0.
        enter(s(R.string.register_opening_amount), 0, cash)
        enter(s(R.string.register_opening_amount), 1, card)
        tap(s(R.string.register_open_action))
    }

    /**
     * Writes a pending sale straight into the local database rather than through the POS screen.
     * The sale is one Water 500ml item priced at cash, paid fully in Cash.
     */
    private fun sell(cash: Double) {
        val db = SwposDbHelper.getInstance(appContext).writableDatabase
        LocalSalesRepository().insertPendingSale(db, 1, 1, 1, null, listOf(CartItem(4, "Water 500ml", "6281234567890", cash)), listOf("Cash" to cash))
    }

    /**
     * First submits a non-number and expects the invalid-amount text. Then it opens with 100 in
     * Cash and checks the server's register.
     */
    @Test fun opensTheRegisterAfterLoginAndRefusesAWrongAmount() {
        logIn()
        rule.onNodeWithText("Cash").assertExists(); rule.onNodeWithText("Card").assertExists()
        open("abc", "0")
        waitFor(s(R.string.register_invalid_amount)); shot("register-open")
        open("100", "0")
        waitFor(s(R.string.main_status_online))
        assertEquals(true, status()["open"])
        // Amounts arrive as doubles, so the typed "100" and "0" compare as 100.0 and 0.0.
        assertEquals(mapOf("Cash" to 100.0, "Card" to 0.0), status()["open_amounts"])
    }

    /**
     * Opens while offline, so the server's register stays closed. After going back online, the
     * register hub shows a pending sync that pushes the opening with its amounts.
     */
    @Test fun offlineOpenIsQueuedAndTheHubSyncsIt() {
        logIn()
        setOnline(false)
        open("50", "0")
        // The main tile appears even though the server never received the opening.
        waitFor(s(R.string.main_tile_register))
        assertEquals(false, status()["open"])
        setOnline(true)
        tap(s(R.string.main_tile_register))
        waitFor(s(R.string.register_pending_sync))
        tap(s(R.string.register_sync_action))
        waitFor(s(R.string.register_sync_complete))
        waitFor(s(R.string.register_status_open)); shot("register-hub")
        assertEquals(mapOf("Cash" to 50.0, "Card" to 0.0), status()["open_amounts"])
        // Formatting with an empty argument keeps the check independent of the time shown.
        // Matching as a substring finds the text inside the displayed line.
        rule.onNode(hasText(s(R.string.register_shift_started, ""), substring = true)).assertExists()
    }

    /**
     * Opens with 100, then goes to the closing screen where the drawer buttons are. An empty
     * addition is refused, 20 is added and 5 removed, so the expected cash is 100 + 20 − 5 = 115.
     */
    @Test fun cashDrawerAddsAndRemovesMoney() {
        logIn(); open("100", "0")
        waitFor(s(R.string.main_tile_register)); tap(s(R.string.main_tile_register))
        waitFor(s(R.string.register_status_open)); tap(s(R.string.register_close_action))
        waitFor(s(R.string.register_counted_amount))
        // Invokes the semantics click action directly instead of injecting a touch.
        rule.onNodeWithText(s(R.string.register_drawer_add_action)).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(s(R.string.register_drawer_add_title))
        enter(s(R.string.register_drawer_amount), 0, "")
        // Once the dialog is open its button shares this label with the screen's button. Index 1
        // picks the second match in tree order.
        rule.onAllNodes(hasText(s(R.string.register_drawer_add_action)))[1].performClick()
        waitFor(s(R.string.register_invalid_amount))
        enter(s(R.string.register_drawer_amount), 0, "20")
        // The closing screen has its own notes field at index 0, so the dialog's notes field is
        // index 1.
        enter(s(R.string.register_notes), 1, "Float top-up"); shot("drawer")
        rule.onAllNodes(hasText(s(R.string.register_drawer_add_action)))[1].performClick()
        // The 100 float plus the 20 addition, shown with three decimals.
        waitFor("BD 120.000")
        rule.onNodeWithText(s(R.string.register_drawer_remove_action)).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(s(R.string.register_drawer_remove_title))
        enter(s(R.string.register_drawer_amount), 0, "5")
        rule.onAllNodes(hasText(s(R.string.register_drawer_remove_action)))[1].performClick()
        waitFor("BD 115.000"); shot("closing")
        assertEquals(115.0, (status()["expected_closeout"] as Map<*, *>)["Cash"])
        // Only the 20 addition appears under additions; the 5 removal is not counted there.
        assertEquals(20.0, (status()["additions"] as Map<*, *>)["Cash"])
    }

    @Test fun closesWithThePrintedReportThenWithout() {
        val printer = PrinterStandIn.start()
        try {
            // Points a network printer at the printer object's host and port, so the Z report job
            // lands where awaitJobs can read it.
            PrinterConfigStore(appContext).saveConfig(PrinterConfigStore.TYPE_NETWORK, printer.host, printer.port, null)
            logIn(); open("100", "0")
            waitFor(s(R.string.main_tile_register)); sell(2.5)
            tap(s(R.string.main_tile_register))
            waitFor(s(R.string.register_status_open)); tap(s(R.string.register_close_action))
            // 100 float plus the 2.5 sale gives 102.500 expected.
            waitFor("BD 102.500")
            enter(s(R.string.register_counted_amount), 0, "102")
            enter(s(R.string.register_notes), 0, "Short by half")
            // With a printer configured, this button first offers a choice between closing with
            // and without printing.
            tap(s(R.string.register_close_action))
            waitFor(s(R.string.register_close_with_print)); shot("close-choice")
            tap(s(R.string.register_close_with_print))
            waitFor(s(R.string.main_status_online))
            assertEquals(false, status()["open"])
            // The counted 102, not the expected 102.5, is recorded as the previous closing.
            assertEquals(mapOf("Cash" to 102.0, "Card" to 0.0), status()["previous_closings"])
            // ISO-8859-1 maps every byte to one character, so printer control bytes cannot break
            // the decode and contains() still finds the text.
            val report = String(printer.awaitJobs(1).single().readBytes(), Charsets.ISO_8859_1)
            // Expected in the drawer: the 100.000 float and the 2.500 sale, so the count is 0.500 short.
            listOf("Z REPORT", "Short by half", "BD 2.500", "BD 102.000", "BD 102.500", "BD 0.500").forEach { assertTrue(it, report.contains(it)) }

            // Second round. The reopening form shows the last counted 102.000, and closing without
            // a counted amount or a print must still close the register.
            tap(s(R.string.main_tile_register))
            waitFor(s(R.string.register_status_closed)); tap(s(R.string.register_open_action))
            waitFor(s(R.string.register_previous_closing, "102.000")); open("102", "0")
            waitFor(s(R.string.register_status_open)); tap(s(R.string.register_close_action))
            waitFor(s(R.string.register_counted_amount)); tap(s(R.string.register_close_action))
            waitFor(s(R.string.register_close_without_print)); tap(s(R.string.register_close_without_print))
            waitFor(s(R.string.main_status_online))
            assertEquals(false, status()["open"])
            // Still one job: the closing without print sent nothing to the printer.
            assertEquals(1, printer.jobs().size)
        } finally {
            // Runs even when an assertion fails, so the printer is always released.
            printer.close()
        }
    }

    /**
     * Two sales of 2.5 and 1.0 give a count of 2 and a total of BD 3.500 under the admin user.
     * Switching to this month keeps both, since they were made today.
     */
    @Test fun salesReportSumsThisDevicesSales() {
        logIn(); open("0", "0")
        waitFor(s(R.string.main_tile_reports)); sell(2.5); sell(1.0)
        tap(s(R.string.main_tile_reports))
        waitFor(s(R.string.report_sales_count, 2)); shot("report")
        rule.onNodeWithText(s(R.string.report_total, "BD 3.500")).assertExists()
        rule.onNodeWithText("admin").assertExists()
        tap(s(R.string.report_this_month))
        waitFor(s(R.string.report_sales_count, 2))
    }

    @Test fun itemsBrowseAndSearchTheCatalogue() {
        logIn(); open("0", "0")
        waitFor(s(R.string.main_tile_items)); tap(s(R.string.main_tile_items))
        waitFor("Karak Tea"); shot("items")
        enter(s(R.string.items_search), 0, "shirt")
        // The search has applied once Karak Tea drops out of the list.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Karak Tea")).fetchSemanticsNodes().isEmpty() }
        // A variant line lists its attribute pairs joined by commas, in this exact order.
        rule.onNodeWithText("Color: Blue, Size: M, Color: Red, Size: L").assertExists()
    }

    @Test fun dataBrowsesTablesSearchesAndOpensARow() {
        logIn(); open("0", "0")
        waitFor(s(R.string.main_tile_data)); tap(s(R.string.main_tile_data))
        waitFor("customers"); tap("customers")
        waitFor("Fatima")
        enter(s(R.string.data_search), 0, "ahmed")
        // The "ahmed" search removes John's row, yet Fatima is tapped next, so her row matches the
        // search in some column.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("John")).fetchSemanticsNodes().isEmpty() }
        tap("Fatima")
        waitFor(s(R.string.data_row_detail)); shot("data")
        // The number is expected exactly twice while the row detail is open.
        rule.onAllNodes(hasText("97336555444")).assertCountEquals(2)
    }
}
