/*
 * Issue 9's jobs, driven through the real UI from MainActivity against the backend stand-in, each
 * in the POS layout the setting picks: mobile (sell, attach a customer through the express
 * customer picker, pay), seamless (grid, line editor, customer by number, pay), express (codes
 * typed on the keyboard into rows, moving between rows, a line discount, pay; an unknown code
 * reported) and a barcode typed on a hardware keyboard, with the rules they rest on.
 */
package com.alravo.swpos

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
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.stubs.BackendStandIn
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PosLayoutsTest {
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var backend: BackendStandIn
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        backend = startStore()
        // The register is open on the server, as the register-open screen leaves it.
        openRegisterOnServer(backend, mapOf("Cash" to 10.0, "Card" to 0.0))
    }

    @After fun tearDown() {
        closeHost(scenario, backend)
    }

    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    private fun until(condition: () -> Boolean) = try {
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeByFrame(); condition() }
    } catch (e: Throwable) { shot("fail"); throw e }
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    private fun tap(text: String, index: Int = 0, substring: Boolean = false) =
        settle(rule.onAllNodes(hasText(text, substring = substring) and hasClickAction())[index].performClick())
    private fun tapIcon(description: String) = settle(rule.onAllNodesWithContentDescription(description)[0].performClick())
    private fun type(label: String, text: String) = settle(rule.onNode(hasSetTextAction() and hasText(label, substring = true))
        .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) })
    private fun settle(@Suppress("UNUSED_PARAMETER") node: SemanticsNodeInteraction) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() }
    private fun shot(name: String) = scenario!!.onActivity { shot(it, "layout-$name") }
    private fun sales() = synchronized(backend.state) { backend.state.sales.values.toList() }
    private fun itemIds(sale: com.google.gson.JsonObject) = sale.getAsJsonArray("cart_items").map { it.asJsonObject.get("item_id").asInt }

    /** Sets the POS layout, logs in as admin at Front Counter and opens the sale screen. */
    private fun openPos(layout: String, shown: String) {
        AppPreferencesStore(appContext).setPosLayoutMode(layout)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("admin"); tap("admin")
        until { rule.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        "1234".forEach { tap(it.toString()) }
        waitFor("Front Counter"); tap("Front Counter")
        waitFor(s(R.string.main_tile_sales)); tap(s(R.string.main_tile_sales))
        waitFor(shown)
    }

    /** Types [code] and Enter on a hardware keyboard (or a scanner acting as one). */
    private fun typeOnKeyboard(code: String) = scenario!!.onActivity { activity ->
        (code.map { KeyEvent.keyCodeFromString(if (it == '-') "KEYCODE_MINUS" else "KEYCODE_${it.uppercaseChar()}") } + KeyEvent.KEYCODE_ENTER).forEach { keyCode ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
    }

    /** Checkout: [digits] in cash, then the sale completes and reaches the stand-in. */
    private fun payCash(digits: String) {
        waitFor(s(R.string.pos_checkout_title))
        tap(s(R.string.pos_keypad_clear)); digits.forEach { tapIcon("key $it") }
        tap(s(R.string.pos_pay))
        waitFor(s(R.string.pos_sale_complete))
        until { sales().isNotEmpty() }
    }

    @Test @Config(qualifiers = "w420dp-h860dp-port-mdpi")
    fun mobileSellsTwoItemsAttachesACustomerThroughThePickerAndPays() {
        openPos("mobile", s(R.string.pos_mobile_checkout))
        tap("Karak Tea"); tap("Water 500ml")
        waitFor("BD 0.370") // the checkout total of both
        tapIcon(s(R.string.pos_attach_customer))
        type(s(R.string.customer_search), "Ali"); waitFor("Ali Hasan"); shot("mobile-picker")
        tap("Ali Hasan")
        gone(s(R.string.customer_search)); shot("mobile")
        tap(s(R.string.pos_mobile_checkout), substring = true)
        payCash("1000")
        val sale = sales().single()
        assertEquals(1, sale.get("customer_id").asInt)
        assertEquals(listOf(1, 4), itemIds(sale).sorted())
    }

    @Test fun seamlessAddsThroughItsGridEditsALineFindsACustomerByNumberAndPays() {
        openPos("seamless", s(R.string.pos_seamless_charge))
        tap("Karak Tea"); tap("Water 500ml")
        until { listOf("Karak Tea", "Water 500ml").all { rule.onAllNodesWithText(it).fetchSemanticsNodes().size == 2 } }
        tap("Karak Tea", 1)
        waitFor(s(R.string.pos_line_price))
        tapIcon(s(R.string.pos_increase_qty))
        type(s(R.string.pos_line_discount), "100"); shot("seamless-editor")
        tap(s(R.string.action_save))
        waitFor("2 ×")
        // Cheese changed to garlic in the editor: the shawarma costs 1.200 + 0.100, the cheese no longer counted.
        tap("Chicken Shawarma"); waitFor("Extra cheese"); tap("Extra cheese", substring = true); tap(s(R.string.pos_add_to_cart))
        tap("Chicken Shawarma", 1); waitFor(s(R.string.pos_line_price))
        listOf("Extra cheese", "Extra garlic").forEach { settle(rule.onAllNodes(hasText(it) and hasClickAction()).onLast().performClick()) }
        tap(s(R.string.action_save))
        // An unknown number offers a new customer; a known one is found as it is typed.
        type(s(R.string.pos_seamless_customer_search), "97300000000")
        until { rule.onAllNodesWithContentDescription(s(R.string.pos_seamless_create_customer)).fetchSemanticsNodes().isNotEmpty() }
        type("97300000000", "39000111"); waitFor("John Smith"); tap("John Smith")
        waitFor("97339000111"); shot("seamless")
        tap(s(R.string.pos_seamless_charge), substring = true)
        payCash("5000")
        assertEquals(3, sales().single().get("customer_id").asInt)
        val shawarma = sales().single().getAsJsonArray("cart_items").map { it.asJsonObject }.single { it.get("item_id").asInt == 2 }
        assertEquals(1.3, shawarma.get("unit_price").asDouble, 1e-9)
    }

    @Test fun expressTakesCodesFromTheKeyboardIntoRowsMovesDiscountsAndPays() {
        openPos("express", s(R.string.pos_express_empty_hint))
        typeOnKeyboard("KT-001"); waitFor("KT-001")
        typeOnKeyboard("6281234567890"); waitFor("Water 500ml")
        typeOnKeyboard("999"); waitFor(s(R.string.pos_express_item_not_found))
        tap(s(R.string.pos_express_discount)); waitFor(s(R.string.pos_express_select_item))
        // Up from no selection picks the last row, up again the first (the tea).
        tap(s(R.string.pos_express_prev_row)); tap(s(R.string.pos_express_prev_row))
        tap(s(R.string.pos_express_discount))
        waitFor("BD 0.200 – BD 1.000")
        type(s(R.string.pos_line_price), "1500"); tap(s(R.string.action_save))
        waitFor(s(R.string.pos_line_price_above, "BD 1.000"))
        type(s(R.string.pos_line_price), "0300"); type(s(R.string.pos_express_discount), "500"); tap(s(R.string.action_save))
        waitFor(s(R.string.pos_express_discount_exceeds))
        type(s(R.string.pos_express_discount), "050"); tap(s(R.string.action_save))
        waitFor("-BD 0.080"); shot("express") // 0.050 and the 10% hot-drinks rule
        tap(s(R.string.pos_express_pay))
        payCash("1000")
        assertEquals(listOf(1, 4), itemIds(sales().single()).filter { it != 90 }.sorted())
    }

    @Test fun aBarcodeTypedOnAHardwareKeyboardAddsTheItemButNotWhileThePickerIsOpen() {
        openPos("mobile", s(R.string.pos_mobile_checkout))
        tapIcon(s(R.string.pos_attach_customer)); waitFor(s(R.string.customer_search))
        typeOnKeyboard("6281234567890")
        tap(s(R.string.action_close)); gone(s(R.string.customer_search))
        val decrease = s(R.string.pos_decrease_qty)
        assertEquals(0, rule.onAllNodesWithContentDescription(decrease).fetchSemanticsNodes().size)
        typeOnKeyboard("6281234567890")
        until { rule.onAllNodesWithContentDescription(decrease).fetchSemanticsNodes().isNotEmpty() }
    }
}
