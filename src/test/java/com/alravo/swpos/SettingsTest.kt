/*
 * Issue 11's jobs, driven through the real UI from MainActivity (log in, Main, Settings tile)
 * against the backend, printer and update stand-ins: the settings PIN gate, the General switches
 * and where the app reads them, the users, the receipt printer, the kitchen printers, the
 * receipt options, BenefitPay / sync / update / logs, backup and restore, and the factory reset.
 * A screenshot of each tab is written under target/screenshots.
 */
package com.alravo.swpos

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import java.util.Locale
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.EmployeeAccessStore
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PrinterRepository
import com.alravo.swpos.data.ReceiptConfigStore
import com.alravo.swpos.printer.ReceiptPrinter
import com.alravo.swpos.update.updateApkFile
import com.alravo.swpos.util.AppErrorLog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.DatabaseBackup
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.PublicDownload
import kotlinx.coroutines.runBlocking
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.stubs.BackendStandIn
import com.alravo.swpos.stubs.PrinterStandIn
import com.alravo.swpos.work.AutoBackupWorker
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * Runs on Robolectric with native graphics so the screenshots hold real pixels, on a fixed 960x600
 * dp landscape mdpi screen so every run lays out the same. Each test logs in through MainActivity,
 * so the setUp and tearDown around it matter as much as the test body.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class SettingsTest {
    /**
     * The empty rule launches nothing itself: openSettings starts MainActivity through
     * ActivityScenario, and the rule then finds the Compose tree of whichever activity is showing.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set anew in setUp before each test. Tests edit backend.state to play a server-side change,
     * such as a renamed employee or a newer update version.
     */
    private lateinit var backend: BackendStandIn
    /**
     * Stays null until openSettings launches the activity, so shot, back and pickFile throw if
     * called before that. tearDown receives it whether or not a launch happened.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, not a stored field, so a new AppPreferencesStore is built each time prefs is read.
     */
    private val prefs get() = AppPreferencesStore(appContext)

    /**
     * Runs before each test, so every login finds a server with a register already open.
     */
    @Before fun setUp() {
        backend = startStore()
        // An open register on the server lets the login pass the register-open step to Main.
        openRegisterOnServer(backend, mapOf("Cash" to 0.0, "Card" to 0.0))
    }

    /**
     * Application locales set through AppCompatDelegate outlive a single activity. Clearing them
     * stops the Arabic chosen in generalSwitchesPersistAndTakeEffect or the Arabic test from
     * carrying into the next test.
     */
    @After fun tearDown() {
        closeHost(scenario, backend)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * Expected texts come from resources, not literals, so the same checks hold under the Arabic
     * locale.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    /**
     * Polls for up to 20 seconds until some node's text equals the given text exactly, and fails
     * the test with a timeout if none appears.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText needs exactly one match, so tap fails when the text shows twice. Tests with a
     * repeated text use onAllNodes(...).onLast() instead.
     */
    private fun tap(text: String) { waitFor(text); rule.onNodeWithText(text).performClick() }
    /**
     * Unlike tap it does not wait first; it scrolls the node into view because many Settings
     * entries sit below the fold of a scrolling tab.
     */
    private fun tapScrolled(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Finds the text field whose label matches and replaces its whole content with SetText rather
     * than typing keys. Retyping a field, as with the printer IP, therefore overwrites the old
     * value instead of appending to it.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label))
        .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    /** Waits for a condition outside the UI, running the main looper meanwhile (view model work resumes there). */
    private fun waitTrue(condition: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Hands the current activity to the two-argument shot, on the activity's thread.
     */
    private fun shot(name: String) = scenario!!.onActivity { shot(it, name) }
    /**
     * Each digit must match both its text and the Button role, which skips plain text that shows
     * the same digit. onLast takes the last such button on screen. For "1234" it presses 1, 2, 3
     * and 4 in order.
     */
    private fun pin(digits: String) = digits.forEach { d ->
        rule.onAllNodes(hasText(d.toString()) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
    }

    /** Logs in as admin on the first register and opens Settings from the Main tile. */
    private fun openSettings() {
        // Each test calls this once; a fresh launch starts at the login screen.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Picks the admin user and enters the PIN 1234 on the login keypad.
        waitFor("admin"); tap("admin"); "1234".forEach { tap(it.toString()) }
        // The register name comes from the backend set up in setUp; choosing it leads to Main.
        waitFor("Front Counter"); tap("Front Counter")
        reopenSettings()
    }

    /**
     * Kept apart from openSettings so a test already on Main, for example after Back, can reach
     * Settings again without relaunching.
     */
    private fun reopenSettings() {
        waitFor(s(R.string.main_tile_settings)); tap(s(R.string.main_tile_settings))
    }

    /**
     * Walks the whole PIN lifecycle: set with confirmation, a refused mismatch, the unlock prompt
     * on a later visit, a wrong PIN, and removal.
     */
    @Test fun pinGateSetsUnlocksAndClearsThePin() {
        openSettings()
        waitFor(s(R.string.settings_pin_not_set))
        tapScrolled(s(R.string.settings_set_pin))
        // The first entry is 1234 and the confirmation is 9999, so the two differ and the mismatch
        // message must appear.
        pin("1234"); waitFor(s(R.string.settings_pin_confirm)); pin("9999")
        waitFor(s(R.string.settings_pin_mismatch))
        // After the mismatch, entry starts over: 1234 is entered and then confirmed with 1234.
        pin("1234"); pin("1234")
        waitFor(s(R.string.settings_pin_set))
        // The stored PIN is checked in preferences directly, not only on screen.
        assertEquals("1234", prefs.getSettingsPin())

        // Leaving and coming back is what brings up the unlock prompt, now that a PIN exists.
        rule.onNodeWithContentDescription(s(R.string.action_back)).performClick(); reopenSettings()
        waitFor(s(R.string.settings_pin_unlock)); shot("settings-pin")
        // A wrong PIN reuses the login screen's incorrect-PIN text.
        pin("0000"); waitFor(s(R.string.login_incorrect_pin))
        pin("1234"); waitFor(s(R.string.settings_pin_set))
        tapScrolled(s(R.string.settings_pin_remove))
        waitFor(s(R.string.settings_pin_not_set))
        // Removal leaves no PIN at all (null), which is what shows the not-set state again.
        assertNull(prefs.getSettingsPin())
    }

    /**
     * Covers the General tab: stored switches, the window flag, the printer precondition for auto
     * print, copy count, layout mode and language.
     */
    @Test fun generalSwitchesPersistAndTakeEffect() {
        openSettings()
        waitFor("Alravo Demo Cafe"); shot("settings-general")
        // Each switch flips its stored preference.
        val switches = listOf(
            R.string.settings_enable_pager to { prefs.isPagerEnabled() },
            R.string.settings_button_sound to { prefs.isBeepEnabled },
            R.string.settings_whatsapp_receipt to { prefs.isWhatsAppReceiptEnabled() },
            R.string.settings_change_user_during_sales to { prefs.isChangeUserDuringSales() },
            R.string.settings_split_payment to { prefs.isSplitPaymentEnabled() },
            R.string.settings_zero_amount_sales to { prefs.isZeroAmountSalesEnabled() },
            R.string.settings_hide_out_of_stock to { prefs.isHideOutOfStockItems() },
            R.string.settings_print_after_hold_sales to { prefs.isPrintAfterHoldSales() },
            R.string.settings_send_whatsapp_on_hold to { prefs.isSendWhatsappOnHold() },
            R.string.settings_sync_hold_sales to { prefs.isSyncHoldSales() },
        )
        // Each switch is compared against its own value before the tap, so the test holds whatever
        // the defaults are. The label is the assertion message, naming the failing switch.
        switches.forEach { (label, read) ->
            val before = read()
            // waitForIdle lets the click's write finish before the preference is read.
            tapScrolled(s(label)); rule.waitForIdle()
            assertEquals(s(label), !before, read())
        }
        // Keep screen on sets the window flag at once.
        tapScrolled(s(R.string.settings_keep_screen_on)); rule.waitForIdle()
        // The flag is checked bit-wise on the live window attributes, not in preferences.
        scenario!!.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }
        // Auto print is refused while no printer is set up, and accepted once one is.
        tapScrolled(s(R.string.settings_auto_print_receipt))
        // With no receipt printer saved, the tap only shows this message.
        waitFor(s(R.string.settings_auto_print_need_printer))
        assertFalse(prefs.isAutoPrintEnabled())
        // A network printer on localhost:9100 is saved straight to the store, with no UI, which is
        // enough for the second tap to be accepted.
        PrinterConfigStore(appContext).saveConfig("network", "localhost", 9100, null)
        // waitTrue idles the main looper because the accepted change is stored off the click's own
        // frame.
        tapScrolled(s(R.string.settings_auto_print_receipt)); waitTrue { prefs.isAutoPrintEnabled() }
        // Copies and layout are what ReceiptPrinter and the POS read.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(s(R.string.settings_print_copy_increase)))).performScrollTo().performClick()
        // The increase button is icon-only, so it is found by content description. One press
        // giving 2 shows the count starts at 1.
        rule.waitForIdle(); assertEquals(2, prefs.getPrintCopyCount())
        tapScrolled(s(R.string.settings_pos_layout_express)); rule.waitForIdle()
        assertEquals("express", prefs.getPosLayoutMode())
        // The language applies to the app at once.
        tapScrolled(s(R.string.settings_language_ar)); rule.waitForIdle()
        assertEquals("ar", prefs.getLanguage())
        assertEquals("ar", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    /** Under the "ar" locale the menu, the POS and Settings read Arabic, right to left, with no English resource text. */
    @Config(qualifiers = "+ar")
    @Test fun arabicIsShownRightToLeftOnMainPosAndSettings() {
        // The language is stored before launch, and the "+ar" qualifier makes resources resolve to
        // Arabic, so the app starts in Arabic.
        prefs.setLanguage("ar")
        openSettings()
        // Only the Arabic option that is also marked Selected matches, which shows the stored
        // language is reflected in the UI.
        val choice = rule.onNode(hasText(s(R.string.settings_language_ar)) and SemanticsMatcher.expectValue(SemanticsProperties.Selected, true))
        choice.performScrollTo().assertExists(); shot("settings-arabic")
        assertReadsArabic()
        rule.onNodeWithContentDescription(s(R.string.action_back)).performClick()
        waitFor(s(R.string.main_tile_sales)); assertReadsArabic()
        // "Karak Tea" is catalog data from the backend, not a resource string, so it may stay in
        // Latin letters without failing assertReadsArabic.
        tap(s(R.string.main_tile_sales)); waitFor("Karak Tea"); shot("pos-arabic")
        assertReadsArabic()
        // The decor view's layout direction proves the mirroring, beyond the text itself.
        scenario!!.onActivity { assertEquals(View.LAYOUT_DIRECTION_RTL, it.window.decorView.layoutDirection) }
    }

    /** The screen reads Arabic: some text in Arabic script, none one of the English strings that the Arabic ones replace. */
    private fun assertReadsArabic() {
        // A separate English configuration context yields the default strings, while appContext
        // yields the Arabic ones under the test's locale.
        val english = appContext.createConfigurationContext(Configuration().apply { setLocale(Locale.ENGLISH) })
        // Reflection walks every R.string field and pairs its English and current text;
        // runCatching drops any id that cannot be read. Only pairs that differ and hold two Latin
        // letters in a row count, so shared names and digit-only strings are ignored. Each English
        // text becomes a regex: printf placeholders such as %s, %1$d or %.3f are cut out and the
        // quoted literal parts are joined by .*, so "%1$d items" matches "3 items".
        val patterns = R.string::class.java.fields.mapNotNull { runCatching { english.getString(it.getInt(null)) to appContext.getString(it.getInt(null)) }.getOrNull() }
            .filter { (en, ar) -> en != ar && Regex("[A-Za-z]{2}") in en }
            .map { (en, _) -> en.split(Regex("%(\\d+\\$)?[-,.\\d]*[sdf]")).joinToString(".*") { Regex.escape(it) }.toRegex() }
        // The unmerged tree keeps each Text node separate, so a parent's merged text does not hide
        // which child is English.
        val shown = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        // At least one shown text must hold Arabic script. On failure the message lists everything
        // shown.
        assertTrue(shown.toString(), shown.any { Regex("\\p{IsArabic}") in it })
        // matches needs the whole text to fit a pattern, so only texts that are entirely an
        // English resource fail; the list compared against empty names them.
        assertEquals(emptyList<String>(), shown.filter { text -> patterns.any { it.matches(text) } })
    }

    /**
     * Tests the Printer tab: address checks, a real test print over TCP, saving, and the Bluetooth
     * and built-in choices.
     */
    @Test fun printerTestPrintsOverTheNetworkAndListsBondedDevices() {
        val printer = PrinterStandIn.start()
        val adapter = appContext.getSystemService(BluetoothManager::class.java)!!.adapter
        // Listing bonded devices needs BLUETOOTH_CONNECT granted and the adapter enabled.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Counter BT") }
        // The bonded set holds the one named device, so the Bluetooth list shows exactly "Counter
        // BT".
        shadowOf(adapter).setBondedDevices(setOf(device))
        try {
            openSettings()
            tapScrolled(s(R.string.settings_tab_printer))
            // 999 is out of range for an IPv4 octet, so the test print is refused before any
            // connection.
            type(s(R.string.settings_printer_ip), "999.1.1.1")
            type(s(R.string.settings_printer_port), "9100")
            tap(s(R.string.settings_test_print))
            waitFor(s(R.string.printer_invalid_ip_port))
            type(s(R.string.settings_printer_ip), "localhost")
            type(s(R.string.settings_printer_port), printer.port.toString())
            tap(s(R.string.settings_test_print))
            waitFor(s(R.string.printer_test_sent)); shot("settings-printer")
            // single() requires exactly one job, which also proves the refused attempt sent
            // nothing.
            assertTrue(printer.awaitJobs(1).single().readText(Charsets.US_ASCII).contains("SWPOS TEST PRINT"))
            tap(s(R.string.action_save)); waitFor(s(R.string.settings_printer_saved))
            // Saving stores the IP and port that were typed, read back from PrinterConfigStore.
            assertEquals("localhost" to printer.port, PrinterConfigStore(appContext).let { it.getIp() to it.getPort() })

            tap(s(R.string.settings_printer_type_bluetooth))
            waitFor("Counter BT"); tap("Counter BT")
            tap(s(R.string.action_save)); waitFor(s(R.string.settings_printer_saved))
            // Choosing a device stores its address with the type "bluetooth".
            assertEquals("bluetooth" to "00:11:22:33:44:55", PrinterConfigStore(appContext).let { it.getType() to it.getBluetoothAddress() })

            tap(s(R.string.settings_printer_type_builtin))
            // Under Robolectric no built-in printer is found, so only the not-found message is
            // checked.
            waitFor(s(R.string.settings_printer_builtin_not_found))
        } finally {
            // Closing in finally frees the printer socket even when an assertion fails.
            printer.close()
        }
    }

    @Test fun backupRestoresAPickedFileAndRefusesOtherFiles() {
        // The backup is exported while omar still exists, so restoring it brings him back.
        val backup = File(appContext.cacheDir, "store.sw").apply { writeBytes(DatabaseBackup.exportEncrypted(db)) }
        val notes = File(appContext.cacheDir, "notes.txt").apply { writeText("not a backup") }
        // Deleting omar after the export makes the restore visible in the user list.
        db.delete("employees", "username = ?", arrayOf("omar"))
        knowBackupMimeType()
        openSettings()
        tapScrolled(s(R.string.settings_tab_backup))
        tap(s(R.string.settings_backup_action))
        waitFor(s(R.string.settings_backup_saved)); shot("settings-backup")
        // Auto backup both sets the preference and enqueues the unique periodic work; get() blocks
        // until WorkManager answers.
        tap(s(R.string.settings_auto_backup))
        waitFor(s(R.string.settings_auto_backup_started))
        assertTrue(prefs.isAutoBackupEnabled())
        assertFalse(WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(AutoBackupWorker.UNIQUE_PERIODIC).get().isEmpty())

        // A plain text file is refused before any restore dialog appears.
        pickFile(notes)
        waitFor(s(R.string.settings_restore_wrong_type))
        pickFile(backup)
        // A valid backup asks for confirmation before it replaces data.
        waitFor(s(R.string.settings_restore_body)); tap(s(R.string.settings_restore_confirm))
        waitFor(s(R.string.settings_restore_done)); tap(s(R.string.action_ok))
        // The restored data shows omar again on screen.
        waitFor("omar")

        // After the restore the app is back at login, so Settings must be reached anew.
        reopenAfterLogin()
        tapScrolled(s(R.string.settings_tab_backup))
        tap(s(R.string.settings_export_sales_action))
        // The export text shows again on a confirmation, and the last match is that confirm
        // button.
        rule.onAllNodes(hasText(s(R.string.settings_export_sales_action))).onLast().performClick()
        waitFor(s(R.string.settings_export_sales_saved))
    }

    /**
     * Covers the factory reset: the typed confirmation word, then the return to first-run setup
     * with data gone.
     */
    @Test fun factoryResetNeedsTheTypedWordAndReturnsToFirstRun() {
        openSettings()
        tapScrolled(s(R.string.settings_tab_reset))
        waitFor(s(R.string.settings_reset_warning)); shot("settings-reset")
        tap(s(R.string.settings_factory_reset))
        // The last node with the confirm text is the dialog's button, not the earlier text that
        // opened it.
        val confirm = rule.onAllNodes(hasText(s(R.string.settings_reset_confirm))).onLast()
        confirm.assertIsNotEnabled()
        // The label asks for "RESET" while "reset" is typed, and the click then succeeds, so the
        // word is matched without regard to case.
        type(s(R.string.settings_reset_confirm_label, "RESET"), "reset")
        confirm.performClick()
        // The API setup title is the first-run screen.
        waitFor(s(R.string.api_title))
        // The subdomain and the employees table are both checked empty, covering stored config and
        // the database; use closes the cursor.
        assertNull(ApiConfigStore(appContext).getSubdomain())
        SwposDbHelper.getInstance(appContext).readableDatabase.rawQuery("SELECT COUNT(*) FROM employees", null).use {
            it.moveToFirst(); assertEquals(0, it.getInt(0))
        }
    }

    /**
     * Covers the Users tab: a per-user hold block, single and full sync from the server, and its
     * effect on the POS.
     */
    @Test fun usersDisableHoldingForOneAndSyncFromTheServer() {
        openSettings()
        tapScrolled(s(R.string.settings_tab_users))
        waitFor("omar"); shot("settings-users")
        rule.onAllNodes(hasText(s(R.string.settings_users_access))).onFirst().performClick() // admin
        tap(s(R.string.settings_users_disable_hold))
        waitFor(s(R.string.settings_users_hold_off))
        // Employee id 1 is the admin whose Access button was pressed first.
        assertTrue(EmployeeAccessStore.isHoldDisabled(db, 1))
        tap(s(R.string.action_close))
        // The server renames omar (sync one), then sara (sync all).
        backend.state.employees.first { it.get("id").asInt == 3 }.addProperty("username", "omar.k")
        // The second Sync button with the Button role; the wait that follows shows it belongs to
        // omar's row.
        button(s(R.string.settings_users_sync), 1).performClick()
        waitFor("omar.k"); waitFor(s(R.string.settings_users_synced))
        backend.state.employees.first { it.get("id").asInt == 2 }.addProperty("username", "sara.m")
        // Sync all must also bring in sara's rename, which the single sync did not touch.
        tap(s(R.string.settings_users_sync_all))
        waitFor("sara.m"); waitFor(s(R.string.settings_users_synced_all))
        // The POS offers no Hold to admin now.
        back(); tap(s(R.string.main_tile_sales))
        // substring is set because the Pay button's text holds more than the word itself.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(s(R.string.pos_pay), substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // No node reads Hold, since holding was disabled for admin.
        assertTrue(rule.onAllNodes(hasText(s(R.string.pos_hold))).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Covers category printers: add, assign to a category, rename, print a ticket by category,
     * delete.
     */
    @Test fun kitchenPrintersAreEditedAndTicketsGoPerCategory() {
        val printer = PrinterStandIn.start()
        try {
            openSettings()
            tapScrolled(s(R.string.settings_tab_category_printers))
            waitFor(s(R.string.settings_printer_none))
            tap(s(R.string.settings_printer_add))
            type(s(R.string.settings_printer_name), "Grill")
            type(s(R.string.settings_printer_ip), "localhost")
            type(s(R.string.settings_printer_port), printer.port.toString())
            tap(s(R.string.action_save))
            waitFor("Grill")
            // The Food entry is triggered through its OnClick semantics action after scrolling it
            // into view.
            rule.onNodeWithText("Food").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            // Two "Grill" nodes mean the menu has opened, with the printer in both the list and
            // the menu.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Grill")).fetchSemanticsNodes().size == 2 } // the menu lists it too
            // The last match is the menu item, which assigns Grill to Food.
            rule.onAllNodes(hasText("Grill")).onLast().performClick()
            // Category 3 is the one the test expects for Food; waitTrue idles the main looper
            // until the assignment is stored.
            waitTrue { PrinterRepository().categoryPrinterMap(db)[3] != null }
            rule.onNodeWithContentDescription(s(R.string.settings_printer_edit)).performClick()
            type(s(R.string.settings_printer_name), "Grill 2")
            tap(s(R.string.action_save))
            waitFor("Grill 2"); shot("settings-kitchen-printers")
            // A sale with a Food item prints its kitchen ticket on Grill 2.
            val sale = LocalSalesRepository().insertPendingSale(db, 1, 1, 1, null, listOf(CartItem(2, "Chicken Shawarma", "SH-002", 1.2)), listOf("Cash" to 1.32))
            // printReceipt is suspending, so runBlocking waits for its Result. The only configured
            // address is the renamed kitchen printer.
            assertTrue(runBlocking { ReceiptPrinter.printReceipt(appContext, db, sale) }.isSuccess)
            // ISO-8859-1 maps every byte to a character, so printer control bytes cannot break
            // decoding.
            assertTrue(printer.awaitJobs(1).single().readText(Charsets.ISO_8859_1).contains("Chicken Shawarma"))
            rule.onNodeWithContentDescription(s(R.string.settings_printer_delete)).performClick()
            // The delete icon opens a confirmation, and its last matching text is the confirm
            // button.
            rule.onAllNodes(hasText(s(R.string.settings_printer_delete))).onLast().performClick()
            waitFor(s(R.string.settings_printer_none))
        } finally {
            printer.close()
        }
    }

    /**
     * Checks that Receipt tab choices reach the bytes ReceiptPrinter sends.
     */
    @Test fun receiptOptionsChangeThePrintedReceipt() {
        val printer = PrinterStandIn.start()
        try {
            // The receipt printer is saved before launch so printReceipt has a target.
            PrinterConfigStore(appContext).saveConfig("network", "localhost", printer.port, null)
            openSettings()
            tapScrolled(s(R.string.settings_tab_receipt))
            tap(s(R.string.settings_receipt_language_both))
            type(s(R.string.settings_receipt_header), "WELCOME TO THE CAFE")
            type(s(R.string.settings_receipt_footer), "SEE YOU SOON")
            // One tap turns the employee name off; the check that follows expects false, so it
            // starts on.
            tapScrolled(s(R.string.settings_receipt_show_employee))
            // Scrolls the preview into view so the header can be seen and captured.
            rule.onNodeWithText(s(R.string.settings_receipt_sample_barcode)).performScrollTo()
            waitFor("WELCOME TO THE CAFE"); shot("settings-receipt")
            with(ReceiptConfigStore(appContext)) { assertEquals(ReceiptConfigStore.LANG_BOTH to false, language to isShowEmployeeName) }
            val sale = LocalSalesRepository().insertPendingSale(db, 1, 1, 1, null, listOf(CartItem(1, "Karak Tea", "KT-001", 0.3)), listOf("Cash" to 0.33))
            assertTrue(runBlocking { ReceiptPrinter.printReceipt(appContext, db, sale) }.isSuccess)
            val text = printer.awaitJobs(1).single().readText(Charsets.ISO_8859_1)
            // The header and footer are printed, and "admin" is absent because the employee name
            // is hidden.
            assertTrue(text.contains("WELCOME TO THE CAFE") && text.contains("SEE YOU SOON") && !text.contains("admin"))
        } finally {
            printer.close()
        }
    }

    /**
     * Covers four tabs in one launch: BenefitPay, sync, update and logs.
     */
    @Test fun benefitPaySyncUpdateAndLogsTabs() {
        // An error is logged before launch so the Logs tab has one entry to show.
        AppErrorLog.app("Printer offline", "test detail")
        // Allowing package installs lets the update flow go on to download.
        shadowOf(appContext.packageManager).setCanRequestPackageInstalls(true)
        openSettings()
        // The newer version is set on the server after launch, ready for the update check later in
        // the test.
        backend.state.updateVersion = "2.0.0"
        // BenefitPay: the tender must be chosen before the device switch goes on.
        tapScrolled(s(R.string.settings_tab_benefitpay))
        tap(s(R.string.settings_benefitpay_enable_device))
        // Enabling the device first is refused until a payment type is chosen.
        waitFor(s(R.string.settings_benefitpay_choose_type_first))
        rule.onAllNodes(hasText("BenefitPay")).onLast().performClick() // the chip, after the tab
        tap(s(R.string.settings_benefitpay_enable_device))
        // Both the device switch and the chosen type must be stored.
        waitTrue { prefs.isBenefitPayLocalEnabled() && prefs.getBenefitPayPaymentType() == "BenefitPay" }
        shot("settings-benefitpay")
        // Sync: a pending sale goes out, then the catalog sync runs to the end.
        LocalSalesRepository().insertPendingSale(db, 1, 1, 1, null, listOf(CartItem(1, "Karak Tea", "KT-001", 0.3)), listOf("Cash" to 0.33))
        tapScrolled(s(R.string.settings_tab_sync))
        waitFor(s(R.string.settings_pending_sales, 1))
        tap(s(R.string.settings_resync_now))
        waitFor(s(R.string.settings_sync_complete)); shot("settings-sync")
        // After resync the one sale is reported as sent, and zero remain pending.
        rule.onNodeWithText(s(R.string.settings_sales_sync_ok, 1)).assertExists()
        rule.onNodeWithText(s(R.string.settings_pending_sales_zero)).assertExists()
        // Update: a newer version is offered and downloaded for the installer.
        tapScrolled(s(R.string.settings_tab_update))
        tap(s(R.string.settings_update_action))
        waitFor(s(R.string.settings_update_new, "2.0.0")); shot("settings-update")
        rule.onAllNodes(hasText(s(R.string.splash_update_action))).onLast().performClick() // the button, after the tab
        // The download is done once the APK file for 2.0.0 exists.
        waitTrue { updateApkFile(appContext, "2.0.0").exists() }
        // Logs: the logged error is shown, then cleared.
        tapScrolled(s(R.string.settings_tab_logs))
        waitFor("Printer offline"); shot("settings-logs")
        tap(s(R.string.settings_logs_clear))
        waitFor(s(R.string.settings_logs_empty))
        // Clearing empties the log's current list of entries, not only the screen.
        assertTrue(AppErrorLog.entries.value.isEmpty())
    }

    /**
     * Each read fetches the writable database from the SwposDbHelper singleton.
     */
    private val db get() = SwposDbHelper.getInstance(appContext).writableDatabase
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * The index counts nodes with both the text and the Button role in tree order, telling apart
     * repeated per-row buttons.
     */
    private fun button(text: String, index: Int) =
        rule.onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[index]

    /**
     * The real MediaProvider takes any MIME type in Downloads; Robolectric's fake only takes types
     * the platform's MIME map knows, so the map is given the .sw backup type.
     */
    private fun knowBackupMimeType() {
        // Every step goes through reflection, since MimeMap is a platform-internal class.
        val mimeMap = Class.forName("libcore.content.type.MimeMap")
        // Starts from a builder of the current default map, so existing mappings are kept.
        val builder = mimeMap.getMethod("buildUpon").invoke(mimeMap.getMethod("getDefault").invoke(null))
        builder.javaClass.getMethod("addMimeMapping", String::class.java, List::class.java).invoke(builder, PublicDownload.SW_BACKUP_MIME, listOf("sw"))
        val known = builder.javaClass.getMethod("build").invoke(builder)
        // Installing the built map as the default supplier changes lookups for the rest of the
        // process.
        mimeMap.getMethod("setDefaultSupplier", java.util.function.Supplier::class.java).invoke(null, java.util.function.Supplier { known })
    }

    /** Restore, then Browse in the backup list: the system picker's answer is [file]. */
    private fun pickFile(file: File) {
        // Restore opens the backup list, and Browse there starts the system document picker.
        tap(s(R.string.settings_restore_action))
        waitFor(s(R.string.settings_sw_picker_title)); tap(s(R.string.settings_sw_browse))
        // Idling lets the picker launch be recorded before it is read.
        rule.waitForIdle()
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The next recorded request is taken, and it must be an ACTION_OPEN_DOCUMENT intent.
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // RESULT_OK with a file URI stands in for the user's choice.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** From the Login screen after a restart: log in again and open Settings. */
    private fun reopenAfterLogin() {
        // Repeats openSettings' login without a new launch, for a scenario already on the login
        // screen.
        tap("admin"); "1234".forEach { tap(it.toString()) }
        waitFor("Front Counter"); tap("Front Counter")
        reopenSettings()
    }
}
