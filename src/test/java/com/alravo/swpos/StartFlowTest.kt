/*
 * Issue 5's jobs, driven through the real UI from MainActivity against the backend stand-in: the
 * first run (Splash, API setup, sync, Login), the offline first run, logging in, and the main menu;
 * then the rules they rest on (a failed sync resumes where it stopped, a notification's order is
 * handed on).
 */
package com.alravo.swpos

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.pager.MenuOrderLaunch
import com.alravo.swpos.pager.MenuOrderMessages
import com.alravo.swpos.pager.MenuOrderNotifications
import com.alravo.swpos.stubs.BackendStandIn
import com.alravo.swpos.ui.screens.SyncViewModel
import com.google.gson.JsonParser
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class StartFlowTest {
    // Effects on a standard test dispatcher: a screen's coroutine that comes back from
    // withContext(Dispatchers.IO) resumes on the test's main thread, as it does on the app's main
    // dispatcher (the default unconfined one resumes it on the IO thread).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Started anew in setUp for each test, then closed by closeHost in tearDown.
     */
    private lateinit var backend: BackendStandIn
    /**
     * Stays null in tests that never open the activity, such as failedSyncCanBeRetriedToTheEnd;
     * closeHost then skips closing it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        backend = BackendStandIn.start().apply { applySystemProperties() }
        setOnline(true)
    }

    /**
     * closeHost also drops the database, so the next test again starts from an empty one.
     */
    @After fun tearDown() {
        closeHost(scenario, backend)
    }

    /**
     * Resolves the same resource the screens use, with format arguments, so waits match the text
     * shown whatever the resources resolve to.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    // A shift already open at the backend: after login, RegisterOpen passes straight on to Main.
    private fun registerAlreadyOpen() = synchronized(backend.state) {
        backend.state.openRegister(JsonParser.parseString("""{"register_id":1,"employee_id":1,"opening_amounts":{}}""").asJsonObject)
    }
    /**
     * Matches a node whose text equals the given string, not a part of it; fails the test if none
     * appears within 20 s.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * After the wait, onNodeWithText needs exactly one match, so a text shown twice makes the
     * click fail.
     */
    private fun tap(text: String) { waitFor(text); rule.onNodeWithText(text).performClick() }
    // AppTextField's keyboard-opening clickable marks the field disabled in semantics, so text goes
    // in through SetText rather than performTextInput (which insists on an enabled node).
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label))
        .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    /**
     * Kept in the field so shot() and tearDown reach the same activity.
     */
    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    /**
     * Works only after launch(); before that the scenario is null and this throws.
     */
    private fun shot(name: String) = scenario!!.onActivity { shot(it, name) }

    /**
     * Taps the admin tile, then each digit as its own key; no submit key is tapped, so the screen
     * acts on the digits alone.
     */
    private fun logIn(pin: String) {
        tap("admin")
        pin.forEach { tap(it.toString()) }
    }

    /**
     * Starts with no saved settings: the splash's update prompt is skipped, a wrong key is
     * refused, then the right key connects and continuing runs the sync on to the login screen.
     */
    @Test fun firstRunSetsUpTheStoreAndSyncsToLogin() {
        launch()
        waitFor(s(R.string.splash_update_skip)); shot("splash-update"); tap(s(R.string.splash_update_skip))
        waitFor(s(R.string.api_title))
        // Several fields can carry this description; the first one's keyboard is opened.
        rule.onAllNodesWithContentDescription(s(R.string.cd_open_keyboard)).onFirst().performClick()
        // The 'q' only shows that the keyboard is up. type() below replaces the whole field
        // through SetText, so this keystroke does not reach the saved value.
        tap("q"); waitFor(s(R.string.keyboard_done)); shot("api-keyboard"); tap(s(R.string.keyboard_done))
        type(s(R.string.api_subdomain), backend.state.subdomain)
        // A wrong key first, so the invalid-key message must appear before the real key is tried.
        type(s(R.string.api_key), "not-the-key")
        tap(s(R.string.api_test_connection))
        waitFor(s(R.string.api_invalid_key))
        type(s(R.string.api_key), backend.state.apiKey)
        tap(s(R.string.api_test_connection))
        waitFor(s(R.string.api_connected_to, "Alravo Demo Cafe")); shot("api")
        tap(s(R.string.api_continue))
        waitFor(s(R.string.sync_step_tables)); shot("sync")
        waitFor(s(R.string.login_who)); waitFor("admin"); shot("login")
    }

    /**
     * Offline before launch, so the first run stops on the no-internet screen. A retry while still
     * offline must say so, and only the retry after going online goes on to API setup.
     */
    @Test fun offlineFirstRunRetriesUntilOnline() {
        setOnline(false)
        launch()
        waitFor(s(R.string.no_internet_title)); shot("no-internet")
        tap(s(R.string.action_retry))
        waitFor(s(R.string.no_internet_still_offline))
        setOnline(true)
        tap(s(R.string.action_retry))
        waitFor(s(R.string.api_title))
    }

    /**
     * The store is set up as on an earlier first run and a shift is already open. So after login
     * and the register pick the app goes straight to the main screen, shown by the store name.
     */
    @Test fun loginRefusesAWrongPinThenPicksTheRegister() {
        backend.state.updateVersion = "1.9.1"
        setUpStore(backend)
        registerAlreadyOpen()
        launch()
        // The test depends on the seed refusing 1111 for admin and taking 1234.
        logIn("1111")
        waitFor(s(R.string.login_incorrect_pin)); shot("login-pin")
        "1234".forEach { tap(it.toString()) }
        waitFor(s(R.string.login_select_register)); shot("login-register")
        tap("Front Counter")
        waitFor("Alravo Demo Cafe")
        // Picking Front Counter must leave register 1 in the session.
        assertEquals(1, SessionStore(appContext).getRegisterId())
    }

    @Test fun mainMenuShowsTheSessionAndLogsOut() {
        backend.state.updateVersion = "1.9.1"
        setUpStore(backend)
        registerAlreadyOpen()
        launch()
        logIn("1234"); waitFor("Front Counter"); tap("Front Counter")
        // The status line joins the logged-in text, the location and the register with " · ".
        waitFor(s(R.string.main_logged_in_as, "admin") + " · Seef Branch · Front Counter")
        rule.onNodeWithText(s(R.string.main_status_online)).assertExists(); shot("main")
        tap(s(R.string.main_tile_logout))
        // Limited to nodes inside a dialog, so the confirmation's button is clicked and not
        // another node with the same text.
        rule.onNode(hasText(s(R.string.main_logout_confirm)) and hasAnyAncestor(isDialog())).performClick()
        waitFor(s(R.string.login_who))
        // Logging out clears the employee from the session while the app stays on the login
        // screen.
        assertNull(SessionStore(appContext).getEmployeeId())
    }

    /**
     * Drives SyncViewModel directly, with no activity. The wrong key fails the first step: index
     * 0, an error and no run. After the right key is saved, a second startSync runs to completion:
     * the index equals stepCount and the error is cleared.
     */
    @Test fun failedSyncCanBeRetriedToTheEnd() {
        ApiConfigStore(appContext).saveConfig(backend.state.subdomain, "not-the-key")
        val model = SyncViewModel(appContext as Application)
        model.startSync()
        // awaitMain idles the main looper, where the model's coroutines resume, so its state can
        // change between checks.
        awaitMain { model.uiState.value.errorMessage != null && !model.uiState.value.isRunning }
        assertEquals(0, model.uiState.value.currentStepIndex)
        ApiConfigStore(appContext).saveConfig(backend.state.subdomain, backend.state.apiKey)
        model.startSync()
        awaitMain { model.uiState.value.isComplete }
        with(model.uiState.value) { assertEquals(stepCount, currentStepIndex); assertNull(errorMessage) }
    }

    /**
     * The extras are those a tapped order notification carries. The replay cache is read right
     * after launch, so the activity must have handed the order on while starting.
     */
    @Test fun notificationTapHandsItsOrderToMenuOrderLaunch() {
        scenario = ActivityScenario.launch(
            Intent(appContext, MainActivity::class.java)
                .putExtra(MenuOrderNotifications.EXTRA_TYPE, MenuOrderMessages.TYPE)
                .putExtra(MenuOrderNotifications.EXTRA_ORDER_UUID, "order-42"),
        )
        assertEquals(listOf("order-42"), MenuOrderLaunch.orders.replayCache)
        MenuOrderLaunch.consume()
    }

    /**
     * Checks the condition first, so it returns at once if it already holds. Otherwise it idles
     * the main looper and sleeps 20 ms between checks, and fails with "timed out" after 20 s.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
