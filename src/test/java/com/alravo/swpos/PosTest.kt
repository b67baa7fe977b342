/*
 * Issue 8's jobs, driven through the real UI from MainActivity against the backend and printer
 * stand-ins: selling (tap, category, search, barcode, options, quantity, line discount and price,
 * remove), paying (cash with change, split, store account within the credit limit, BenefitPay QR
 * paid and failed), what follows a payment (recorded, synced, printed, WhatsApp, new sale), and
 * the refusals they rest on (empty cart, unknown barcode).
 */
package com.alravo.swpos

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.RegisterRepository
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.stubs.BackendStandIn
import com.alravo.swpos.stubs.PrinterStandIn
import com.alravo.swpos.ui.screens.PosStep
import com.alravo.swpos.ui.screens.PosViewModel
import com.alravo.swpos.util.Money
import com.alravo.swpos.util.TaxCalculator
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Drives MainActivity end to end on a 1280×800 landscape screen with native graphics, against a
 * BackendStandIn started for each test and, in the printing tests, a PrinterStandIn. The last
 * tests call PosViewModel directly. Every UI step ends in settle or until, so the test
 * dispatcher's queue moves forward.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PosTest {
    // Effects on a standard test dispatcher (a coroutine back from Dispatchers.IO resumes on the main
    // thread, as in the app); its queue runs as the main clock moves, so every wait moves it a frame.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Started fresh in setUp; its state is shared with server threads, so every read locks on it.
     */
    private lateinit var backend: BackendStandIn
    /**
     * Only the printing tests start one; it stays null otherwise, hence the safe call in tearDown.
     */
    private var printer: PrinterStandIn? = null
    /**
     * Set by logIn; it stays null in the view-model tests, which never launch the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // The register is opened with 10.0 in Cash and 0.0 in Card.
        backend = startStore()
        // The register is open on the server, as the register-open screen leaves it.
        openRegisterOnServer(backend, mapOf("Cash" to 10.0, "Card" to 0.0))
    }

    @After fun tearDown() {
        scenario?.close()
        printer?.close()
        backend.clearSystemProperties()
        backend.close()
        SwposDbHelper.deleteAndReset(appContext)
    }

    /**
     * Resolves a string resource with format arguments, so that lookups match the text the app
     * really shows.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    /**
     * For example, money("0.270") gives "BD 0.270".
     */
    private fun money(amount: String) = "BD $amount"
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.mainClock.advanceTimeByFrame(); Thread.sleep(15); condition() }
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks the index-th exact match; the lookup throws if fewer nodes match.
     */
    private fun tap(text: String, index: Int = 0) = settle(rule.onAllNodesWithText(text)[index].performClick())
    /**
     * Used where a name appears more than once, such as on a grid tile and on its cart line.
     */
    private fun tapLast(text: String) = settle(rule.onAllNodesWithText(text).onLast().performClick())
    /**
     * Limits the match to clickable nodes, so plain text or a field label with the same words is
     * not picked.
     */
    private fun tapButton(text: String) = settle(rule.onAllNodes(hasText(text) and hasClickAction())[0].performClick())
    /**
     * Icons are found by content description; the checkout keypad's keys are described as "key
     * <digit>".
     */
    private fun tapIcon(description: String, index: Int = 0) = settle(rule.onAllNodesWithContentDescription(description)[index].performClick())
    /**
     * Finds the single editable node whose text contains label and replaces its whole content
     * through SetText; onNode throws if zero or several nodes match.
     */
    private fun type(label: String, text: String) = settle(rule.onNode(hasSetTextAction() and hasText(label, substring = true))
        .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) })
    /**
     * The node is taken only so calls chain. After the action, one frame runs and Compose is
     * waited idle, so the next lookup sees the updated tree.
     */
    private fun settle(@Suppress("UNUSED_PARAMETER") node: SemanticsNodeInteraction) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() }
    /**
     * Clears the keypad, then taps each digit. In the cash test, "1000" against a 0.540 total
     * gives the 0.460 change it waits for, so the digits make 1.000.
     */
    private fun keys(digits: String) { tap(s(R.string.pos_keypad_clear)); digits.forEach { tapIcon("key $it") } }
    /**
     * Needs a launched scenario; the file name gets the pos- prefix.
     */
    private fun shot(name: String) = scenario!!.onActivity { shot(it, "pos-$name") }
    /**
     * Copies the sales the backend has received while holding its lock, so the list does not
     * change during assertions.
     */
    private fun sales() = synchronized(backend.state) { backend.state.sales.values.toList() }

    /** Logs in as admin at Front Counter and opens the POS tile. */
    private fun openPos() {
        logIn(); tap(s(R.string.main_tile_sales))
        // Karak Tea appearing shows that the catalog has loaded.
        waitFor("Karak Tea")
    }

    private fun logIn() {
        // Launches the activity and walks through login: user admin, PIN 1234, then the Front
        // Counter register.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("admin"); tap("admin")
        // Waits for the PIN pad, found by its "1" key, before typing.
        until { rule.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        "1234".forEach { tap(it.toString()) }
        waitFor("Front Counter"); tap("Front Counter")
        // Ends on the main tiles; each caller picks the tile it needs.
        waitFor(s(R.string.main_tile_sales))
    }

    /**
     * Acts like a scanner used as a keyboard: each character c becomes the key named KEYCODE_c,
     * followed by Enter. Characters with such a name, such as digits, fit this mapping.
     */
    private fun scan(code: String) = scenario!!.onActivity { activity ->
        (code.map { KeyEvent.keyCodeFromString("KEYCODE_$it") } + KeyEvent.KEYCODE_ENTER).forEach { keyCode ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            // Each key is sent as a down event followed by an up event.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
    }

    @Test fun sellByTapCategorySearchAndBarcodeThenEditAndRemoveLines() {
        openPos()
        tap("Karak Tea")
        // Choosing the category filters the grid; the shirt has variations, so a picker opens.
        tap("Merchandise"); waitFor("Cafe T-Shirt"); tap("Cafe T-Shirt")
        waitFor(s(R.string.pos_select_variation)); shot("options")
        // Matches the variation as a substring, through the overload at the end of the class.
        tap("Blue, M", substring = true); tap(s(R.string.pos_add_to_cart))
        // Returns to all categories before searching.
        tap(s(R.string.pos_category_all))
        type(s(R.string.pos_search_placeholder), "shaw"); waitFor("Chicken Shawarma"); tap("Chicken Shawarma")
        waitFor("Extra cheese"); tap("Extra cheese", substring = true); tap(s(R.string.pos_add_to_cart))
        // The water's barcode.
        scan("6281234567890")
        waitFor("Water 500ml")
        // Karak Tea ×2, then a discount of 0.100 and a price outside, then inside, its limits.
        tapIcon(s(R.string.pos_increase_qty))
        // The last "Karak Tea" node is the cart line, and tapping it opens that line's editor.
        tapLast("Karak Tea"); tapButton(s(R.string.pos_line_discount))
        // The field takes thousandths: "100" is 0.100, the amount shown next.
        type(s(R.string.pos_line_discount), "100"); tap(s(R.string.action_save))
        waitFor(s(R.string.pos_line_discount_amount, money("0.100")))
        tapButton(s(R.string.pos_line_price))
        // The editor shows this item's allowed price range, 0.200 to 1.000.
        waitFor("${money("0.200")} – ${money("1.000")}")
        // "1500" means 1.500, above the 1.000 maximum, so saving is refused with the above-limit
        // message.
        type(s(R.string.pos_line_price), "1500"); tap(s(R.string.action_save))
        waitFor(s(R.string.pos_line_price_above, money("1.000"))); shot("line-editor")
        // "0500" means 0.500, inside the range.
        type(s(R.string.pos_line_price), "0500"); tap(s(R.string.action_save))
        // 2 × 0.500 = 1.000, less 10% of 1.000 (0.100) and the 0.100 discount, gives 0.800. With
        // the shirt at 6.300 and the shawarma at 1.540, the total is 8.640.
        waitFor(money("0.800"))
        // Index 3 is the fourth line, the scanned water, which the assertion below confirms is
        // gone.
        tapIcon(s(R.string.pos_remove_item), 3)
        // Tea 2 × 0.500 less 0.100 and 10% off, T-shirt 6.000 + 5% levy, shawarma 1.400 + 10% tax.
        waitFor(money("8.640")); shot("cart")
        // The removed water line leaves no node with its name.
        rule.onNodeWithText("Water 500ml").assertDoesNotExist()
    }

    @Test fun categoryLayoutDrillsThroughFolders() {
        // With the category layout, the grid becomes folders: Drinks, then Hot drinks, then the
        // tea.
        AppPreferencesStore(appContext).setPosLayoutMode("category")
        logIn(); tap(s(R.string.main_tile_sales))
        waitFor("Merchandise"); tap("Drinks")
        waitFor("Water 500ml"); tap("Hot drinks")
        waitFor("Karak Tea"); shot("category"); tap("Karak Tea")
        // One tea at 0.270 makes up the whole cart.
        waitFor(money("0.270"))
        // Back goes up one level to Drinks, where the water shows again.
        tapIcon(s(R.string.action_back)); waitFor("Water 500ml")
    }

    @Test fun emptyCartCannotBePaidAndUnknownBarcodeIsReported() {
        openPos()
        // The pay button is matched as a substring of its label.
        tap(s(R.string.pos_pay), substring = true)
        waitFor(s(R.string.pos_snackbar_cart_empty)); shot("empty-cart")
        // An unknown code shows the not-found message, and the checkout does not open, as checked
        // next.
        scan("999")
        waitFor(s(R.string.pos_express_item_not_found))
        rule.onNodeWithText(s(R.string.pos_checkout_title)).assertDoesNotExist()
    }

    @Test fun cashWithChangeIsRecordedSyncedPrintedSentAndANewSaleStarts() {
        printer = PrinterStandIn.start().also { PrinterConfigStore(appContext).saveConfig("network", it.host, it.port, null) }
        AppPreferencesStore(appContext).setAutoPrintEnabled(true)
        openPos()
        tap(s(R.string.pos_attach_customer))
        type(s(R.string.customer_search), "Ali"); waitFor("Ali Hasan"); tap("Ali Hasan")
        // Each tap adds a 0.270 tea, and the total going from 0.270 to 0.540 shows that the second
        // tap counted.
        tap("Karak Tea"); waitFor(money("0.270")); tap("Karak Tea"); waitFor(money("0.540"))
        tap(s(R.string.pos_pay), substring = true)
        waitFor(s(R.string.pos_checkout_title))
        keys("1000"); shot("checkout")
        // 1.000 tendered against 0.540 leaves 0.460 change.
        waitFor(money("0.460"))
        tap(s(R.string.pos_pay))
        waitFor(s(R.string.pos_sale_complete))
        // The WhatsApp send follows completion, so the test polls the backend for it before
        // asserting.
        until { synchronized(backend.state) { backend.state.whatsappSends.isNotEmpty() } }
        waitFor(s(R.string.pos_synced_order)); shot("receipt")
        val sale = sales().single()
        assertEquals(1, sale.get("customer_id").asInt)
        // The message goes to the attached customer's mobile number.
        assertEquals("97333111222", synchronized(backend.state) { backend.state.whatsappSends.single().get("mobile").asString })
        // awaitJobs(1) waits for a print job; a non-empty result means the receipt was printed.
        assertTrue(printer!!.awaitJobs(1).isNotEmpty())
        tap(s(R.string.pos_new_sale))
        // A new sale starts with an empty cart.
        waitFor(s(R.string.pos_cart_empty))
    }

    @Test fun splitAndStoreAccountWithinTheCreditLimit() {
        openPos()
        tap(s(R.string.pos_attach_customer))
        type(s(R.string.customer_search), "John"); waitFor("John Smith"); tap("John Smith")
        tap("Karak Tea"); waitFor(money("0.270"))
        tap(s(R.string.pos_pay), substring = true); waitFor(s(R.string.pos_checkout_title))
        // John's credit limit is 0: the store account is refused; Ali's 50 allows it.
        tap("Credit Note"); tap(s(R.string.pos_pay))
        // The refusal keeps the checkout open, so a split follows.
        waitFor(s(R.string.pos_error_credit_limit))
        // "100" puts 0.100 in Cash, leaving 0.170 of the 0.270; adding the payment keeps it as a
        // part, and Card then pays the rest.
        keys("100"); tap("Cash"); tap(s(R.string.pos_add_payment))
        tap("Card"); tap(s(R.string.pos_pay))
        waitFor(s(R.string.pos_sale_complete))
        until { sales().isNotEmpty() }
        val payments = sales().single().getAsJsonArray("payments").map { it.asJsonObject.get("payment_type").asString }
        // Payments reach the server in the order they were entered.
        assertEquals(listOf("Cash", "Card"), payments)
    }

    @Test fun benefitPayQrPaidAndFailedThroughTheStandIn() {
        // BenefitPay is booked under the tender linked in the settings, here "Card".
        AppPreferencesStore(appContext).apply { setBenefitPayPaymentType("Card"); setBenefitPayLocalEnabled(true) }
        openPos()
        tap("Karak Tea"); waitFor(money("0.270"))
        tap(s(R.string.pos_pay), substring = true); waitFor(s(R.string.pos_checkout_title))
        // Paying with the tender linked to BenefitPay opens a QR code instead of completing the
        // sale.
        tap("Card"); tap(s(R.string.pos_pay))
        waitFor(s(R.string.pos_benefitpay_scan)); shot("benefitpay-qr")
        // The decline makes the screen offer a retry. The retry creates a new pending reference,
        // and customerPays picks it as the last pending one.
        customerPays(false)
        waitFor("declined", ignoreCase = true); shot("benefitpay-failed")
        tap(s(R.string.action_retry))
        waitFor(s(R.string.pos_benefitpay_scan))
        customerPays(true)
        waitFor(s(R.string.pos_sale_complete))
        until { sales().isNotEmpty() }
        // The successful payment is booked under Card, the linked tender.
        assertEquals("Card", sales().single().getAsJsonArray("payments")[0].asJsonObject.get("payment_type").asString)
    }

    @Test fun priceRulesApplyWithTheirPromptAndCouponsAreChecked() {
        // The coupon rule runs every day (the seed's weekday list leaves one out).
        synchronized(backend.state) { backend.state.priceRules.first { it.get("id").asInt == 4 }.addProperty("days_of_week", "") }
        // setUpStore runs again after the edit and before the POS opens, so the app sees the
        // edited rule.
        setUpStore(backend)
        openPos()
        // The hot-drinks rule is named in the cart as soon as the tea is added.
        tap("Karak Tea"); waitFor("10% off hot drinks")
        repeat(2) { tap("Chicken Shawarma"); waitFor(s(R.string.pos_add_to_cart)); tap(s(R.string.pos_add_to_cart)) }
        // Two shawarmas meet the buy-2 rule, which offers one free item.
        waitFor(s(R.string.pos_rule_prompt_body, 1, "Buy 2 shawarma get 1 free")); shot("rule-prompt")
        tap(s(R.string.pos_rule_prompt_add))
        // Accepting adds the free shawarma as a line with quantity 1.
        waitFor("× 1")
        type(s(R.string.pos_coupon_placeholder), "WRONG"); tap(s(R.string.pos_coupon_apply))
        // An unknown coupon code is refused.
        waitFor(s(R.string.pos_coupon_invalid))
        tap("Cafe T-Shirt"); waitFor("Red, L"); tap("Red, L", substring = true); tap(s(R.string.pos_add_to_cart))
        waitFor("Cafe T-Shirt (Red, L)")
        // Taps the third increase button three times, which raises the cart total before the
        // spend-20 coupon is tried.
        repeat(3) { tapIcon(s(R.string.pos_increase_qty), 2) }
        // The coupon field still holds WRONG, so it is found by that text. The lower-case code is
        // applied, and its rule's name then shows.
        type("WRONG", "save2"); tap(s(R.string.pos_coupon_apply))
        waitFor("Spend 20 save 2"); shot("coupon")
    }

    @Test fun customerSearchedAttachedCreatedAndEdited() {
        openPos()
        tap(s(R.string.pos_attach_customer))
        // Part of a mobile number is enough to find the customer; her staff discount then shows.
        type(s(R.string.customer_search), "36555"); waitFor("Fatima Ahmed"); tap("Fatima Ahmed")
        waitFor("Staff meal 50%"); shot("customer")
        // Closes the customer card, then detaches her.
        tap(s(R.string.action_close)); tapIcon(s(R.string.pos_remove_customer))
        tap(s(R.string.pos_attach_customer))
        // A number with no match offers a new customer.
        type(s(R.string.customer_search), "33900777"); waitFor(s(R.string.customer_new)); tap(s(R.string.customer_new))
        type(s(R.string.customer_first_name), "Noor"); tap(s(R.string.action_save))
        // The edit icon appears once the new customer is created and attached.
        until { rule.onAllNodesWithContentDescription(s(R.string.customer_edit)).fetchSemanticsNodes().isNotEmpty() }
        // The new customer reached the backend.
        assertTrue(synchronized(backend.state) { backend.state.customers.any { it.get("first_name").asString == "Noor" } })
        tapIcon(s(R.string.customer_edit))
        waitFor(s(R.string.customer_address))
        type(s(R.string.customer_first_name), "Noor Ali"); tap(s(R.string.action_save))
        // The edit reaches the backend asynchronously, so the test polls for it.
        until { synchronized(backend.state) { backend.state.customers.any { it.get("first_name").asString == "Noor Ali" } } }
        waitFor("Noor Ali")
    }

    @Test fun holdWithItsFollowUpsThenResumeFromTheHeldList() {
        printer = PrinterStandIn.start().also { PrinterConfigStore(appContext).saveConfig("network", it.host, it.port, null) }
        // Turns on all three hold follow-ups: sync, print and WhatsApp.
        AppPreferencesStore(appContext).apply { setSyncHoldSales(true); setPrintAfterHoldSales(true); setSendWhatsappOnHold(true) }
        openPos()
        tap(s(R.string.pos_attach_customer))
        type(s(R.string.customer_search), "Ali"); waitFor("Ali Hasan"); tap("Ali Hasan")
        tap("Karak Tea"); waitFor(money("0.270"))
        tap(s(R.string.pos_hold))
        waitFor(s(R.string.pos_snackbar_sale_held)); shot("held")
        // The held sale is on the server with suspended set to 1.
        assertTrue(sales().single().get("suspended").asInt == 1)
        // Exactly one job was printed, the held receipt.
        assertEquals(1, printer!!.awaitJobs(1).size)
        until { synchronized(backend.state) { backend.state.whatsappSends.isNotEmpty() } }
        tap(s(R.string.pos_strip_hold_list))
        waitFor(s(R.string.hold_resume)); tap(s(R.string.hold_resume))
        // Resuming brings back both the cart and the customer.
        waitFor(money("0.270")); waitFor("Ali Hasan")
    }

    @Test fun returnOfASyncedSaleRefundsThePickedLines() {
        // Two teas at 0.300 and one water at 0.100, synced so the sale has a server id to look up.
        val serverId = syncedSale(CartItem(1, "Karak Tea", "KT-001", 0.3, quantity = 2), CartItem(4, "Water 500ml", "6281234567890", 0.1))
        openPos()
        tap(s(R.string.pos_strip_return))
        type(s(R.string.return_sale_id_label), serverId.toString()); tap(s(R.string.return_lookup))
        waitFor(s(R.string.pos_return_banner, "#$serverId")); waitFor("Water 500ml")
        // Index 1 is the water line, taken out of the return.
        tapIcon(s(R.string.pos_remove_item), 1)
        // Decrease moves the tea's negative return quantity toward zero, which gives the -1
        // asserted on the refund.
        tapIcon(s(R.string.pos_decrease_qty))
        tap(s(R.string.pos_pay), substring = true)
        type(s(R.string.pos_return_reason_optional), "Too sweet"); tap(s(R.string.pos_return_continue))
        waitFor(s(R.string.pos_checkout_title)); shot("refund")
        // Pays the refund out with the return-amount button.
        tap(s(R.string.pos_checkout_return_amount))
        waitFor(s(R.string.pos_sale_complete))
        // The refund reaches the backend as its own sale with mode "return".
        until { sales().any { it.get("mode").asString == "return" } }
        val refund = sales().single { it.get("mode").asString == "return" }
        assertEquals(-1, refund.getAsJsonArray("cart_items").single().asJsonObject.get("quantity").asInt)
    }

    @Test fun tableTabDeliveryProviderAndPager() {
        // A synced sale on table G1, with tab id tab-1, leaves an open tab on that table.
        syncedSale(CartItem(2, "Chicken Shawarma", "SH-002", 1.2), table = "table-g1" to "G1")
        openPos()
        tap(s(R.string.tables_title)); waitFor("G1"); tap("G1")
        waitFor(s(R.string.pos_open_tab_title)); shot("open-tab")
        // Adding to the open tab makes this sale the tab's second round, which is checked below.
        tap(s(R.string.pos_open_tab_add))
        waitFor(s(R.string.pos_selected_table, "G1"))
        tap("Karak Tea"); waitFor(money("0.270"))
        tap(s(R.string.pos_pay), substring = true); waitFor(s(R.string.pos_checkout_title))
        tap("Talabat"); tap(s(R.string.pos_pay))
        // Formatting with an empty number gives the label's fixed text, and the substring match
        // then accepts whatever pager number follows.
        waitFor(s(R.string.pos_pager_number, ""))
        // The earlier table sale plus this one.
        until { sales().size == 2 }
        assertEquals("Talabat", sales().last().getAsJsonArray("payments")[0].asJsonObject.get("payment_type").asString)
        // Reads the tab from the local database; 2 rounds means this sale joined the existing tab
        // instead of opening a new one.
        val tab = LocalSalesRepository().findOpenTab(SwposDbHelper.getInstance(appContext).readableDatabase, "table-g1", "2000-01-01T00:00:00")!!
        assertEquals(2, tab.rounds)
        // One pager reached the backend.
        assertEquals(1, synchronized(backend.state) { backend.state.pagers.size })
    }

    @Test fun aClosedRegisterIsOpenedFirstThenThePosComesBack() {
        logIn()
        // Another device closes the shift meanwhile.
        runBlocking { RegisterRepository().close(RetrofitFactory.create(backend.state.subdomain), backend.state.apiKey, 1, 1, mapOf("Cash" to 10.0, "Card" to 0.0), null, null) }
        tap(s(R.string.main_tile_sales))
        // The POS finds the register closed and shows the open action first.
        waitFor(s(R.string.register_open_action)); shot("register-open")
        tap(s(R.string.register_open_action))
        // Once the register is opened, the sale screen loads.
        waitFor("Karak Tea")
    }

    /** The view model behind the screen, for the rules the jobs rest on; the session is the one Login saves. */
    private fun model(): PosViewModel {
        // Saves the session that a login would, so the view model finds a user and a register.
        SessionStore(appContext).saveSession(1, "admin", 1, 1)
        // There is no Compose clock here, so readiness is awaited by idling the main looper.
        return PosViewModel(appContext as Application).also { vm -> awaitMain { vm.uiState.value.isReady } }
    }

    /**
     * Polls for up to 20 seconds, idling the main looper on each pass so posted work runs; fails
     * with "timed out" when the time is up.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun paymentRulesRefuseWhatATenderCannotTake() {
        val vm = model()
        val state = { vm.uiState.value }
        vm.addToCart(state().allItems.first { it.name == "Karak Tea" }); awaitMain { state().cartItems.isNotEmpty() }
        vm.proceedToPayment()
        // Picks the tender, clears the entry, types the digits and pays.
        fun pay(type: String, digits: String) { vm.selectPaymentType(type); vm.onPaymentClear(); digits.forEach(vm::onPaymentDigit); vm.pay() }
        // 1.000 on Card against a 0.270 total is refused, because it is more than remains.
        pay("Card", "1000")
        assertEquals(s(R.string.pos_error_exceeds_remaining), state().paymentError)
        // Exactly 0.270 on the store account still needs a customer.
        pay("Credit Note", "270")
        assertEquals(s(R.string.pos_error_credit_needs_customer), state().paymentError)
        // With Ali attached, the unpaid remainder of a part payment goes on his account.
        vm.backToCart(); vm.selectCustomer(vm.loadCustomerById(1)!!); vm.proceedToPayment()
        // 0.100 in cash against 0.270; the 0.170 left goes on Ali's account, and the sale
        // completes.
        pay("cash", "100")
        assertEquals(listOf("cash" to 0.1, "Credit Note" to 0.17), state().payments.map { it.type to it.amount })
        awaitMain { state().currentStep == PosStep.RECEIPT }
        // Without split payments, a part payment is refused.
        AppPreferencesStore(appContext).setSplitPaymentEnabled(false)
        // A fresh view model reads the changed setting.
        val single = model()
        single.addToCart(single.uiState.value.allItems.first { it.name == "Water 500ml" }); awaitMain { single.uiState.value.cartItems.isNotEmpty() }
        // '5' enters 0.005, short of the water's total, and adding it as a part payment is
        // refused.
        single.proceedToPayment(); single.onPaymentClear(); single.onPaymentDigit('5'); single.addPayment()
        assertEquals(s(R.string.pos_error_payment_mismatch), single.uiState.value.paymentError)
    }

    @Test fun returnLinesStayWithinWhatWasSoldAndAnUnknownSaleIsSaidSo() {
        val serverId = syncedSale(CartItem(1, "Karak Tea", "KT-001", 0.3, quantity = 2))
        val vm = model()
        val state = { vm.uiState.value }
        // 999999 is a sale id the backend does not have.
        vm.openReturnLookup(); vm.onReturnSaleIdChange("999999"); vm.submitReturnLookup()
        awaitMain { state().returnLookupError != null }
        assertEquals(s(R.string.return_sale_not_found), state().returnLookupError)
        vm.onReturnSaleIdChange(serverId.toString()); vm.submitReturnLookup()
        awaitMain { state().returnSaleLabel != null }
        val key = state().cartItems.single().lineKey
        // Increment makes the return larger but no larger than the 2 sold, so it stays at -2.
        vm.incrementQuantity(key)
        assertEquals(-2, state().cartItems.single().quantity)
        // Two decrements move toward zero and stop at -1, so the line does not reach 0 this way.
        repeat(2) { vm.decrementQuantity(key) }
        assertEquals(-1, state().cartItems.single().quantity)
        // With its only line removed, the return cannot go on to payment.
        vm.removeFromCart(key); vm.proceedToPayment()
        assertEquals(s(R.string.pos_return_needs_lines), state().snackbarMessage)
    }

    /** A paid cash sale recorded and synced the way the POS does it; returns its server id. */
    private fun syncedSale(vararg items: CartItem, table: Pair<String, String>? = null): Int {
        val db = SwposDbHelper.getInstance(appContext).writableDatabase
        val repo = LocalSalesRepository()
        // The total comes from the same tax calculator the app uses, in cents; the sale is paid in
        // full in cash for that amount.
        val total = TaxCalculator.calculateCart(db, items.toList(), 1).totalCents
        // The pair gives the table uuid first and the name second; a table sale also gets tab id
        // tab-1.
        val id = repo.insertPendingSale(db, 1, 1, 1, null, items.toList(), listOf("cash" to Money.centsToAmount(total)),
            tableName = table?.second, tableUuid = table?.first, tabId = table?.let { "tab-1" })
        val subdomain = backend.state.subdomain
        // Syncs at once instead of through a worker, so the server id exists when this returns.
        runBlocking { repo.trySync(id, RetrofitFactory.create(subdomain), backend.state.apiKey, db, RetrofitFactory.v1SalesUrl(subdomain)) }
        // Both !! operators fail the test if the sync stored no server id.
        return repo.getSale(db, id)!!.serverSaleId!!
    }

    /** The customer's phone pays or fails the reference now waiting on the BenefitPay socket. */
    private fun customerPays(paid: Boolean) {
        // The newest pending payment is the one the QR code shows, including after a retry.
        val reference = synchronized(backend.state) { backend.state.benefitPayments.values.last { it.status == "pending" }.reference }
        val url = "${backend.url}/stand-in/benefitpay/${if (paid) "pay" else "fail"}?reference=$reference"
        // Posts an empty body to the backend's control endpoint and closes the response to free
        // the connection.
        OkHttpClient().newCall(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()).execute().close()
    }

    /**
     * An overload of tap that can match by substring; naming the substring argument selects it.
     */
    private fun tap(text: String, substring: Boolean) = settle(rule.onAllNodesWithText(text, substring = substring)[0].performClick())
    /**
     * An overload of waitFor that can ignore case, used for the decline message.
     */
    private fun waitFor(text: String, ignoreCase: Boolean) =
        until { rule.onAllNodesWithText(text, substring = true, ignoreCase = ignoreCase).fetchSemanticsNodes().isNotEmpty() }
}
