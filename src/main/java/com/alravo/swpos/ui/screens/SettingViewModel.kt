/*
 * Runs the settings screen: the settings PIN gate and the eleven tabs of SettingTab. Every switch
 * writes its store at once (AppPreferencesStore, PrinterConfigStore, ReceiptConfigStore,
 * EmployeeAccessStore, the printers table through PrinterRepository, AutoBackupWorker), so the
 * parts of the app that read them see the change on their next read. The longer jobs (loading
 * the general info, users and printers, test prints, sync, update, backup, restore, export and
 * factory reset) run in viewModelScope on the IO dispatcher through the SettingViewModel.* pieces
 * beside this file, and report into one SettingUiState.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.BackupFormatException
import com.alravo.swpos.data.CategoryPrinterAssignment
import com.alravo.swpos.data.DatabaseBackup
import com.alravo.swpos.data.EmployeeAccessStore
import com.alravo.swpos.data.LocalPrinter
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.PrinterRepository
import com.alravo.swpos.data.PublicDownload
import com.alravo.swpos.data.ReceiptConfigStore
import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.data.SalesBatchExporter
import com.alravo.swpos.data.SalesBatchFilter
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.data.SyncHistoryRepository
import com.alravo.swpos.data.SyncRunner
import com.alravo.swpos.network.DeviceHeartbeat
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.printer.BluetoothPrinter
import com.alravo.swpos.printer.BluetoothPrinterDevice
import com.alravo.swpos.printer.PrinterTestPayload
import com.alravo.swpos.printer.ReceiptPrinter
import com.alravo.swpos.update.AppUpdateClient
import com.alravo.swpos.update.AppUpdateInstaller
import com.alravo.swpos.update.AppUpdateResult
import com.alravo.swpos.update.isRemoteVersionNewer
import com.alravo.swpos.update.updateApkFile
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.work.AutoBackupWorker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/**
 * The stores and repositories are internal because the SettingViewModel.* extension pieces in
 * other files of this package use them. Messages are resolved to text here (appString), so the
 * state holds ready-to-show strings.
 */
class SettingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One shared database helper for the screen; the users, access, sync and backup code below
     * open its readable or writable database on the IO dispatcher.
     */
    internal val dbHelper = SwposDbHelper.getInstance(application)
    internal val appPrefs = AppPreferencesStore(application)
    internal val salesRepository = LocalSalesRepository()
    internal val printerRepository = PrinterRepository()
    internal val printerStore = PrinterConfigStore(application)
    /**
     * Holds the subdomain and API key; runUserSync and resyncNow stop with a localized error when
     * either one is missing.
     */
    internal val store = ApiConfigStore(application)
    internal val sessionStore = SessionStore(application)
    internal val historyRepository = SyncHistoryRepository()
    internal val appUpdateClient = AppUpdateClient()
    /**
     * Private, unlike the other stores, because only the receipt handlers in this class read and
     * write it; initialState and each handler use its properties directly.
     */
    private val receiptConfig = ReceiptConfigStore(application)

    /**
     * Internal so the SettingViewModel.* extension pieces can update the same state. It is seeded
     * synchronously from the stores, so the first frame already shows the saved switches.
     */
    internal val _uiState = MutableStateFlow(initialState())
    /**
     * The read-only view the screen collects; all changes go through _uiState.update, which is
     * safe to call from the IO coroutines launched by io.
     */
    val uiState: StateFlow<SettingUiState> = _uiState.asStateFlow()

    /** The checked backup waiting for the restore confirmation. */
    private var pendingRestore: ByteArray? = null

    /** The export waiting for the location picker (devices without a public Downloads save). */
    private var pendingExport: SalesBatchFilter? = null

    /** General info read in one pass by [loadGeneralInfo]. */
    data class GeneralInfo(
        val companyName: String,
        val expireDate: String,
        val logoPath: String,
        val returnPolicy: String,
        val restaurantMode: Boolean,
        val printers: List<LocalPrinter>,
        val categoryPrinters: List<CategoryPrinterAssignment>,
    )

    /** Outcome of syncing one or all users; failures are thrown. */
    enum class UserSyncResult { Ok, Missing }

    /**
     * AppErrorLog.entries is collected for as long as viewModelScope lives, by an
     * ErrorLogCollector built on this view model. The general info then loads in the background,
     * so construction does not wait on the database.
     */
    init {
        viewModelScope.launch { AppErrorLog.entries.collect(ErrorLogCollector(this@SettingViewModel)) }
        reloadGeneralInfo()
    }

    /**
     * Resolves through the application's resources at call time, so a message built after
     * onLanguageSelected uses the new language. The arguments fill the string's placeholders, as
     * with the failure reason passed to settings_users_sync_failed.
     */
    internal fun appString(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /**
     * Reads every store once on the constructing thread. The keypad opens in UNLOCK only when a
     * settings PIN is saved. printCopyCount is kept as text because the field is editable. The
     * port falls back to LocalPrinter.DEFAULT_PORT when none is stored.
     */
    private fun initialState(): SettingUiState = SettingUiState(
        screenAlwaysOn = appPrefs.isScreenAlwaysOn(),
        pagerEnabled = appPrefs.isPagerEnabled(),
        beepEnabled = appPrefs.isBeepEnabled,
        selectedLanguage = appPrefs.getLanguage(),
        autoPrintEnabled = appPrefs.isAutoPrintEnabled(),
        whatsappReceiptEnabled = appPrefs.isWhatsAppReceiptEnabled(),
        changeUserDuringSales = appPrefs.isChangeUserDuringSales(),
        splitPaymentEnabled = appPrefs.isSplitPaymentEnabled(),
        zeroAmountSalesEnabled = appPrefs.isZeroAmountSalesEnabled(),
        hideOutOfStockItems = appPrefs.isHideOutOfStockItems(),
        printAfterHoldSales = appPrefs.isPrintAfterHoldSales(),
        sendWhatsappOnHold = appPrefs.isSendWhatsappOnHold(),
        syncHoldSales = appPrefs.isSyncHoldSales(),
        printCopyCount = appPrefs.getPrintCopyCount().toString(),
        posLayoutMode = appPrefs.getPosLayoutMode(),
        benefitPayLocallyEnabled = appPrefs.isBenefitPayLocalEnabled(),
        benefitPayLinkedType = appPrefs.getBenefitPayPaymentType(),
        printerType = printerStore.getType(),
        printerIp = printerStore.getIp().orEmpty(),
        printerPort = (printerStore.getPort() ?: LocalPrinter.DEFAULT_PORT).toString(),
        bluetoothAddress = printerStore.getBluetoothAddress().orEmpty(),
        receiptLanguage = receiptConfig.language,
        receiptShowLogo = receiptConfig.isShowLogo,
        receiptShowEmployee = receiptConfig.isShowEmployeeName,
        receiptShowAdvanceTotal = receiptConfig.isShowAdvanceTotal,
        receiptHeaderText = receiptConfig.headerText,
        receiptFooterText = receiptConfig.footerText,
        receiptShowQr = receiptConfig.isShowQrReceipt,
        currentAppVersion = DeviceHeartbeat.APP_VERSION,
        autoBackupEnabled = appPrefs.isAutoBackupEnabled(),
        settingsPinSet = appPrefs.getSettingsPin() != null,
        pinPrompt = if (appPrefs.getSettingsPin() != null) SettingsPinPrompt.UNLOCK else null,
    )

    /**
     * Every background job goes through here. It returns the launched Job, which
     * confirmDeletePrinter joins, and the job is cancelled together with viewModelScope.
     */
    private fun io(block: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO) { block() }

    // ── Tabs ────────────────────────────────────────────────────────────────

    /** Switches tab and loads what that tab shows. */
    fun selectTab(tab: SettingTab) {
        // The tab switches first, so the screen changes at once while the loads below finish in
        // the background.
        _uiState.update { it.copy(selectedTab = tab) }
        when (tab) {
            SettingTab.USERS -> loadUsers()
            // The printer tab needs the paired devices and whether a built-in printer exists;
            // invalidReason reads builtInPrinterAvailable to accept or reject the built-in type.
            SettingTab.PRINTER -> {
                refreshBluetoothDevices()
                io {
                    val builtIn = detectBuiltInPrinter()
                    _uiState.update { it.copy(builtInPrinterAvailable = builtIn != null, builtInPrinterLabel = builtIn?.label) }
                }
            }
            // The restaurant printer tab needs both the Bluetooth devices for the editor and the
            // printers table with its category assignments.
            SettingTab.CATEGORY_PRINTERS -> {
                refreshBluetoothDevices()
                reloadRestaurantPrinters()
            }
            // The receipt preview needs the logo file; ensureLogoPath runs on IO, and its path
            // (possibly null) replaces receiptLogoPath.
            SettingTab.RECEIPT -> io {
                val logo = ensureLogoPath()
                _uiState.update { it.copy(receiptLogoPath = logo) }
            }
            // Loads whether BenefitPay sync is on and the tenders the linked-type picker can
            // offer.
            SettingTab.BENEFITPAY -> io {
                val (enabled, types) = loadBenefitPayInfo()
                _uiState.update { it.copy(benefitPaySyncEnabled = enabled, availablePaymentTypes = types) }
            }
            SettingTab.SYNC -> refreshSyncInfo()
            else -> Unit
        }
    }

    // ── General ─────────────────────────────────────────────────────────────

    private fun reloadGeneralInfo() = io {
        // On failure the error is logged and the state stays as it was; none of the fields below
        // are touched.
        val info = try {
            loadGeneralInfo()
        } catch (e: Exception) {
            AppErrorLog.app("Settings: general info failed", e.message)
            return@io
        }
        // A saved auto print without any printer is shown as off with the reason.
        val printMissing = appPrefs.isAutoPrintEnabled() && !generalInfoPrintConfigured()
        // Only the shown switch is turned off here; appPrefs keeps its saved auto print value.
        // When a printer is configured, the previous autoPrintError is kept as it was.
        _uiState.update {
            it.copy(
                companyName = info.companyName,
                expireDate = info.expireDate,
                daysRemaining = daysUntil(info.expireDate),
                isRestaurant = info.restaurantMode,
                receiptLogoPath = info.logoPath.ifBlank { null },
                receiptReturnPolicy = info.returnPolicy,
                restaurantPrinters = info.printers,
                categoryPrinterAssignments = info.categoryPrinters,
                autoPrintEnabled = it.autoPrintEnabled && !printMissing,
                autoPrintError = if (printMissing) appString(R.string.settings_auto_print_need_printer) else it.autoPrintError,
            )
        }
    }

    /** Days from today to the subscription's expiry date (negative once expired, 0 if unknown). */
    private fun daysUntil(expireDate: String): Int = try {
        // take(10) keeps only the first ten characters, so a value with a time after the date
        // still parses as an ISO date. A date 30 days ahead gives 30 and yesterday gives -1. A
        // blank or unparsable value throws and is caught below.
        ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expireDate.trim().take(10))).toInt()
    } catch (_: Exception) {
        0
    }

    /**
     * Like the other switches, this writes the store first and then the state, both on the
     * caller's thread, so a read elsewhere sees the new value even before the screen redraws.
     */
    fun onScreenAlwaysOnToggle(enabled: Boolean) {
        appPrefs.setScreenAlwaysOn(enabled)
        _uiState.update { it.copy(screenAlwaysOn = enabled) }
    }

    fun onPagerToggle(enabled: Boolean) {
        appPrefs.setPagerEnabled(enabled)
        _uiState.update { it.copy(pagerEnabled = enabled) }
    }

    fun onBeepToggle(enabled: Boolean) {
        // A property setter on the store, unlike the setter methods used by the other switches.
        appPrefs.isBeepEnabled = enabled
        _uiState.update { it.copy(beepEnabled = enabled) }
    }

    /** Saves the UI language and applies it to the app at once (AppCompat recreates the activity). */
    fun onLanguageSelected(tag: String) {
        // The tag is saved before the locales are applied. The view model outlives the activity
        // that AppCompat recreates, so the recreated screen shows the new selection.
        appPrefs.setLanguage(tag)
        _uiState.update { it.copy(selectedLanguage = tag) }
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    fun onAutoPrintToggle(enabled: Boolean) {
        // Launched in viewModelScope without the IO dispatcher, unlike io; applyAutoPrintToggle
        // suspends and sets the state itself.
        viewModelScope.launch { applyAutoPrintToggle(enabled) }
    }

    fun onWhatsAppReceiptToggle(enabled: Boolean) {
        appPrefs.setWhatsAppReceiptEnabled(enabled)
        _uiState.update { it.copy(whatsappReceiptEnabled = enabled) }
    }

    fun onChangeUserDuringSalesToggle(enabled: Boolean) {
        appPrefs.setChangeUserDuringSales(enabled)
        _uiState.update { it.copy(changeUserDuringSales = enabled) }
    }

    fun onSplitPaymentToggle(enabled: Boolean) {
        appPrefs.setSplitPaymentEnabled(enabled)
        _uiState.update { it.copy(splitPaymentEnabled = enabled) }
    }

    fun onZeroAmountSalesToggle(enabled: Boolean) {
        appPrefs.setZeroAmountSalesEnabled(enabled)
        _uiState.update { it.copy(zeroAmountSalesEnabled = enabled) }
    }

    fun onHideOutOfStockToggle(enabled: Boolean) {
        appPrefs.setHideOutOfStockItems(enabled)
        _uiState.update { it.copy(hideOutOfStockItems = enabled) }
    }

    fun onPrintAfterHoldSalesToggle(enabled: Boolean) {
        appPrefs.setPrintAfterHoldSales(enabled)
        _uiState.update { it.copy(printAfterHoldSales = enabled) }
    }

    fun onSendWhatsappOnHoldToggle(enabled: Boolean) {
        appPrefs.setSendWhatsappOnHold(enabled)
        _uiState.update { it.copy(sendWhatsappOnHold = enabled) }
    }

    fun onSyncHoldSalesToggle(enabled: Boolean) {
        appPrefs.setSyncHoldSales(enabled)
        _uiState.update { it.copy(syncHoldSales = enabled) }
    }

    /** "items", "category", "seamless", "express" or "mobile"; the POS screen reads it when opened. */
    fun onPosLayoutModeSelected(mode: String) {
        appPrefs.setPosLayoutMode(mode)
        _uiState.update { it.copy(posLayoutMode = mode) }
    }

    /** Keeps what was typed (digits only); a count of 1 to [MAX_PRINT_COPIES] is saved. */
    fun onPrintCopyCountChange(text: String) {
        // Non-digits are dropped and at most two digits are kept, so "a1b2c3" becomes "12". Only a
        // value from 1 to MAX_PRINT_COPIES is saved: "12", "0" and "" are shown as typed, while
        // the store keeps its last valid count.
        val digits = text.filter(Char::isDigit).take(2)
        digits.toIntOrNull()?.takeIf { it in 1..MAX_PRINT_COPIES }?.let(appPrefs::setPrintCopyCount)
        _uiState.update { it.copy(printCopyCount = digits) }
    }

    fun onPrintCopyCountStep(delta: Int) {
        // Text that is not a number counts as 1, so "" with +1 saves 2. The result is clamped:
        // "10" with +1 stays 10, and an unsaved "12" with -1 gives 11, clamped to 10. This also
        // replaces any out-of-range text on screen.
        val count = ((_uiState.value.printCopyCount.toIntOrNull() ?: 1) + delta).coerceIn(1, MAX_PRINT_COPIES)
        appPrefs.setPrintCopyCount(count)
        _uiState.update { it.copy(printCopyCount = count.toString()) }
    }

    // ── Settings PIN ────────────────────────────────────────────────────────

    /** Opens the keypad to set (or change) the settings PIN. */
    fun startSettingsPinSetup() {
        // SET starts over with both entries empty, so a half-typed earlier attempt cannot leak
        // into the new PIN.
        _uiState.update { it.copy(pinPrompt = SettingsPinPrompt.SET, pinInput = "", pinConfirm = "", pinError = null) }
    }

    /** Closes a SET/CONFIRM keypad without saving. */
    fun dismissPinPrompt() {
        _uiState.update { it.copy(pinPrompt = null, pinInput = "", pinConfirm = "", pinError = null) }
    }

    /** The fourth digit completes the entry: unlock, go on to confirm, or save a matching PIN. */
    fun onSettingsPinDigit(digit: Char) {
        // Works on one snapshot of the state. Without an open keypad, with a non-digit, or with an
        // entry already full, the digit is ignored.
        val s = _uiState.value
        val prompt = s.pinPrompt ?: return
        if (!digit.isDigit() || s.pinInput.length >= PIN_LENGTH) return
        val input = s.pinInput + digit
        // Until the PIN_LENGTH-th digit only the entry grows, and any previous error clears.
        if (input.length < PIN_LENGTH) {
            _uiState.update { it.copy(pinInput = input, pinError = null) }
            return
        }
        when (prompt) {
            // A wrong PIN empties the entry and keeps the UNLOCK keypad open with the error; the
            // right one closes the keypad.
            SettingsPinPrompt.UNLOCK -> if (input == appPrefs.getSettingsPin()) {
                _uiState.update { it.copy(pinPrompt = null, pinInput = "", pinError = null) }
            } else {
                _uiState.update { it.copy(pinInput = "", pinError = appString(R.string.login_incorrect_pin)) }
            }
            // The first entry is moved into pinConfirm and the keypad asks for it again.
            SettingsPinPrompt.SET ->
                _uiState.update { it.copy(pinPrompt = SettingsPinPrompt.CONFIRM, pinConfirm = input, pinInput = "", pinError = null) }
            // A match saves the PIN. A mismatch, for example 1234 then 1243, returns to SET with
            // both entries cleared, so the user types both again.
            SettingsPinPrompt.CONFIRM -> if (input == s.pinConfirm) {
                appPrefs.setSettingsPin(input)
                _uiState.update { it.copy(settingsPinSet = true, pinPrompt = null, pinInput = "", pinConfirm = "", pinError = null) }
            } else {
                _uiState.update {
                    it.copy(pinPrompt = SettingsPinPrompt.SET, pinInput = "", pinConfirm = "", pinError = appString(R.string.settings_pin_mismatch))
                }
            }
        }
    }

    fun onSettingsPinClear() {
        _uiState.update { it.copy(pinInput = "", pinError = null) }
    }

    /**
     * dropLast on an empty entry leaves it empty. Unlike a clear, this keeps the error on screen.
     */
    fun onSettingsPinBackspace() {
        _uiState.update { it.copy(pinInput = it.pinInput.dropLast(1)) }
    }

    /** Removes the settings PIN, so the screen opens without the keypad. */
    fun clearSettingsPin() {
        // A null PIN removes it from the store; initialState then gives no keypad on the next
        // open.
        appPrefs.setSettingsPin(null)
        _uiState.update { it.copy(settingsPinSet = false, pinPrompt = null, pinInput = "", pinConfirm = "", pinError = null) }
    }

    // ── Users ───────────────────────────────────────────────────────────────

    fun loadUsers() = io {
        // holdDisabledIds is read first, so each row can be marked while the cursor is walked.
        val db = dbHelper.readableDatabase
        val holdOff = EmployeeAccessStore.holdDisabledIds(db)
        // The columns are read by position in the SELECT order: id, username, image, pin. The PIN
        // itself never leaves this loop; only whether a non-blank one exists does. A null username
        // becomes "".
        val users = db.rawQuery("SELECT id, username, image, pin FROM employees ORDER BY username COLLATE NOCASE", null).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val id = c.getInt(0)
                    add(SettingsUserRow(id, c.getString(1).orEmpty(), c.getString(2), !c.getString(3).isNullOrBlank(), id in holdOff))
                }
            }
        }
        // usersLoaded is set even for an empty list, so the screen can tell "no users" from "not
        // loaded yet".
        _uiState.update { it.copy(users = users, usersLoaded = true) }
    }

    fun openUserAccess(id: Int) {
        _uiState.update { it.copy(accessUserId = id) }
    }

    fun dismissUserAccess() {
        _uiState.update { it.copy(accessUserId = null) }
    }

    /** Blocks (or allows) holding sales for the user whose access dialog is open. */
    fun onUserHoldDisabledToggle(disabled: Boolean) {
        // The id is captured before the launch, so closing the dialog meanwhile does not change
        // which user is written. The row is patched in place instead of reloading the whole list.
        val id = _uiState.value.accessUserId ?: return
        io {
            EmployeeAccessStore.setHoldDisabled(dbHelper.writableDatabase, id, disabled)
            _uiState.update { s -> s.copy(users = s.users.map { if (it.id == id) it.copy(disableHoldSales = disabled) else it }) }
        }
    }

    fun syncUser(id: Int) {
        // Only one user sync runs at a time: either one user, or all users through syncAllUsers,
        // which checks the same two flags.
        if (_uiState.value.syncingUserId != null || _uiState.value.usersSyncing) return
        _uiState.update { it.copy(syncingUserId = id, usersMessage = null) }
        runUserSync({ api, key, db -> syncUserResult(api, key, db, id) }) { it.copy(syncingUserId = null) }
    }

    fun syncAllUsers() {
        if (_uiState.value.syncingUserId != null || _uiState.value.usersSyncing) return
        _uiState.update { it.copy(usersSyncing = true, usersMessage = null) }
        runUserSync({ api, key, db -> syncAllUsersResult(api, key, db) }, all = true) { it.copy(usersSyncing = false) }
    }

    /**
     * The done lambda clears whichever busy flag its caller set before the message is applied.
     * error() throws an IllegalStateException carrying the localized text; the generic catch wraps
     * it in settings_users_sync_failed. Cancellation is rethrown, so a cleared view model is not
     * reported as a failure.
     */
    private fun runUserSync(
        sync: suspend (VswApi, String, SQLiteDatabase) -> UserSyncResult,
        all: Boolean = false,
        done: (SettingUiState) -> SettingUiState,
    ) = io {
        val (message, isError) = try {
            val subdomain = store.getSubdomain() ?: error(appString(R.string.sync_missing_subdomain))
            val apiKey = store.getApiKey() ?: error(appString(R.string.sync_missing_api_key))
            // A fresh API client is built for each run from the stored subdomain; the writable
            // database is handed to the sync function.
            when (sync(RetrofitFactory.create(subdomain), apiKey, dbHelper.writableDatabase)) {
                UserSyncResult.Ok -> appString(if (all) R.string.settings_users_synced_all else R.string.settings_users_synced) to false
                UserSyncResult.Missing -> appString(R.string.settings_users_sync_missing) to true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            appString(R.string.settings_users_sync_failed, e.message ?: e.javaClass.simpleName) to true
        }
        // After a success or a failure the list reloads, so changed names, images or PINs show.
        _uiState.update { done(it).copy(usersMessage = message, usersMessageIsError = isError) }
        loadUsers()
    }

    // ── Printer ─────────────────────────────────────────────────────────────

    fun onPrinterTypeSelected(type: String) {
        // The receipt printer fields only change the state; nothing is stored until
        // savePrinterConfig. Each edit clears the last error and test result.
        _uiState.update { it.copy(printerType = type, printerError = null, testResult = null) }
    }

    fun onPrinterIpChange(ip: String) {
        _uiState.update { it.copy(printerIp = ip.trim(), printerError = null, testResult = null) }
    }

    fun onPrinterPortChange(port: String) {
        // At most five digits are kept, so "70000" passes here; the 1..65535 range is checked
        // later in invalidReason.
        _uiState.update { it.copy(printerPort = port.filter(Char::isDigit).take(5), printerError = null, testResult = null) }
    }

    fun onBluetoothDeviceSelected(device: BluetoothPrinterDevice) {
        _uiState.update { it.copy(bluetoothAddress = device.address, bluetoothName = device.name, printerError = null) }
    }

    /** Reads the Bluetooth state and the paired devices again (also on every resume of the tab). */
    fun refreshBluetoothDevices() = io {
        // Without the connect permission no device list is read and the list is empty.
        val app = getApplication<Application>()
        val granted = BluetoothPrinter.hasConnectPermission(app)
        val devices = if (granted) loadBondedBluetoothDevices(app) else emptyList()
        // Names are looked up again among the paired devices by address. An address that is no
        // longer paired keeps the previously known name for both the receipt printer and the
        // editor.
        _uiState.update { s ->
            s.copy(
                bluetoothAvailable = BluetoothPrinter.isAvailable(app),
                bluetoothEnabled = BluetoothPrinter.isEnabled(app),
                bluetoothPermissionGranted = granted,
                bluetoothDevices = devices,
                bluetoothStatusReady = true,
                bluetoothName = devices.firstOrNull { it.address == s.bluetoothAddress }?.name ?: s.bluetoothName,
                editorBluetoothName = devices.firstOrNull { it.address == s.editorBluetoothAddress }?.name ?: s.editorBluetoothName,
            )
        }
    }

    /** The receipt printer as entered, or null with the reason shown when it is incomplete. */
    private fun enteredPrinter(s: SettingUiState): LocalPrinter? {
        // The receipt printer needs no name. A port that is not a number becomes 0, which fails
        // the 1..65535 check.
        val printer = LocalPrinter(
            name = "",
            type = s.printerType,
            ip = s.printerIp,
            port = s.printerPort.toIntOrNull() ?: 0,
            btAddress = s.bluetoothAddress,
            btName = s.bluetoothName,
        )
        // Validation shows its error and drops any test result, so the caller only has to handle
        // the null return.
        val reason = invalidReason(printer, s.builtInPrinterAvailable)
        if (reason != null) _uiState.update { it.copy(printerError = appString(reason), testResult = null) }
        return printer.takeIf { reason == null }
    }

    /** Network printers need a host (IPv4 address or name) and a port 1-65535; Bluetooth a device. */
    private fun invalidReason(printer: LocalPrinter, builtInFound: Boolean): Int? = when (PrinterConfigStore.normalizeType(printer.type)) {
        PrinterConfigStore.TYPE_NETWORK ->
            R.string.printer_invalid_ip_port.takeUnless { isValidHost(printer.ip.orEmpty()) && printer.port in 1..65535 }
        PrinterConfigStore.TYPE_BLUETOOTH -> R.string.settings_printer_bluetooth_select.takeIf { printer.btAddress.isNullOrBlank() }
        else -> R.string.settings_printer_builtin_not_found.takeUnless { builtInFound }
    }

    fun savePrinterConfig() {
        val printer = enteredPrinter(_uiState.value) ?: return
        // Host and port are stored only for a network printer and the address only for Bluetooth;
        // the other fields are saved as null.
        val network = PrinterConfigStore.normalizeType(printer.type) == PrinterConfigStore.TYPE_NETWORK
        printerStore.saveConfig(
            printer.type,
            printer.ip.takeIf { network },
            printer.port.takeIf { network },
            printer.btAddress.takeIf { printer.type == PrinterConfigStore.TYPE_BLUETOOTH },
        )
        _uiState.update { it.copy(testResult = appString(R.string.settings_printer_saved), printerError = null) }
    }

    fun sendTestPrint() {
        enteredPrinter(_uiState.value)?.let(::testPrint)
    }

    private fun testPrint(printer: LocalPrinter) {
        // One flag guards both the receipt printer test and the editor test, so only one test
        // print is in flight.
        if (_uiState.value.isTesting) return
        _uiState.update { it.copy(isTesting = true, testResult = null, printerError = null) }
        io {
            // The test bytes go straight to the printer through ReceiptPrinter. A failed Result
            // shows its exception message, or the class name when the message is null.
            val result = ReceiptPrinter.sendBytes(getApplication(), printer, PrinterTestPayload.build())
            _uiState.update {
                if (result.isSuccess) {
                    it.copy(isTesting = false, testResult = appString(R.string.printer_test_sent))
                } else {
                    val reason = result.exceptionOrNull()?.let { e -> e.message ?: e.javaClass.simpleName }.orEmpty()
                    it.copy(isTesting = false, printerError = appString(R.string.printer_print_failed, reason))
                }
            }
        }
    }

    // ── Category printers (restaurant) ──────────────────────────────────────

    private fun reloadRestaurantPrinters() = io {
        // Replaces the restaurant flag, the printers and the assignments together from one load.
        val (restaurant, printers, assignments) = loadRestaurantPrinterData()
        _uiState.update { it.copy(isRestaurant = restaurant, restaurantPrinters = printers, categoryPrinterAssignments = assignments) }
    }

    /** Opens the printer editor for [printer], or empty for a new one. */
    fun openPrinterEditor(printer: LocalPrinter?) {
        // A null printer gives an empty editor with the default port and the normalized default
        // type; editingPrinterId null marks a new printer.
        _uiState.update {
            it.copy(
                showPrinterEditor = true,
                editingPrinterId = printer?.id,
                editorPrinterName = printer?.name.orEmpty(),
                editorPrinterType = PrinterConfigStore.normalizeType(printer?.type),
                editorPrinterIp = printer?.ip.orEmpty(),
                editorPrinterPort = (printer?.port ?: LocalPrinter.DEFAULT_PORT).toString(),
                editorBluetoothAddress = printer?.btAddress.orEmpty(),
                editorBluetoothName = printer?.btName.orEmpty(),
                editorIsCustomerPrinter = printer?.isCustomerPrinter ?: false,
                printerError = null,
                testResult = null,
            )
        }
    }

    fun dismissPrinterEditor() {
        _uiState.update { it.copy(showPrinterEditor = false, editingPrinterId = null, printerError = null) }
    }

    fun onEditorPrinterNameChange(name: String) {
        _uiState.update { it.copy(editorPrinterName = name, printerError = null) }
    }

    fun onEditorPrinterTypeSelected(type: String) {
        _uiState.update { it.copy(editorPrinterType = type, printerError = null, testResult = null) }
    }

    fun onEditorPrinterIpChange(ip: String) {
        _uiState.update { it.copy(editorPrinterIp = ip.trim(), printerError = null) }
    }

    fun onEditorPrinterPortChange(port: String) {
        _uiState.update { it.copy(editorPrinterPort = port.filter(Char::isDigit).take(5), printerError = null) }
    }

    fun onEditorBluetoothDeviceSelected(device: BluetoothPrinterDevice) {
        _uiState.update { it.copy(editorBluetoothAddress = device.address, editorBluetoothName = device.name, printerError = null) }
    }

    fun onEditorIsCustomerToggle(enabled: Boolean) {
        _uiState.update { it.copy(editorIsCustomerPrinter = enabled) }
    }

    private fun editorPrinter(s: SettingUiState): LocalPrinter {
        // Fields that belong to other types are left null, so switching type in the editor does
        // not save a stale IP or address. A new printer gets id 0 and the next sort position: with
        // three printers it gets 3. An edited printer keeps its own position.
        val type = PrinterConfigStore.normalizeType(s.editorPrinterType)
        return LocalPrinter(
            id = s.editingPrinterId ?: 0,
            name = s.editorPrinterName.trim(),
            type = type,
            ip = s.editorPrinterIp.takeIf { type == PrinterConfigStore.TYPE_NETWORK },
            port = s.editorPrinterPort.toIntOrNull() ?: 0,
            btAddress = s.editorBluetoothAddress.takeIf { type == PrinterConfigStore.TYPE_BLUETOOTH },
            btName = s.editorBluetoothName.takeIf { type == PrinterConfigStore.TYPE_BLUETOOTH },
            isCustomerPrinter = s.editorIsCustomerPrinter,
            sortOrder = s.restaurantPrinters.firstOrNull { it.id == s.editingPrinterId }?.sortOrder ?: s.restaurantPrinters.size,
        )
    }

    fun sendEditorTestPrint() {
        val s = _uiState.value
        val printer = editorPrinter(s)
        // The test print does not require a name, only a valid connection.
        val reason = invalidReason(printer, s.builtInPrinterAvailable)
        if (reason != null) _uiState.update { it.copy(printerError = appString(reason)) } else testPrint(printer)
    }

    fun saveEditorPrinter() {
        val s = _uiState.value
        val printer = editorPrinter(s)
        // A blank name is reported before any connection check.
        val reason = if (printer.name.isBlank()) R.string.settings_printer_name_required else invalidReason(printer, s.builtInPrinterAvailable)
        if (reason != null) {
            _uiState.update { it.copy(printerError = appString(reason)) }
            return
        }
        // The editor closes only after the save has finished on IO; the list then reloads to show
        // the new or changed row.
        io {
            saveRestaurantPrinter(printer)
            _uiState.update { it.copy(showPrinterEditor = false, editingPrinterId = null, testResult = appString(R.string.settings_printer_saved)) }
            reloadRestaurantPrinters()
        }
    }

    fun requestDeletePrinter(id: Long) {
        _uiState.update { it.copy(printerPendingDeleteId = id) }
    }

    fun dismissDeletePrinter() {
        _uiState.update { it.copy(printerPendingDeleteId = null) }
    }

    /** Deletes the printer (its categories fall back to none); auto print is warned about if no printer is left. */
    fun confirmDeletePrinter() {
        // The pending id is cleared first, so the dialog closes and a second confirm returns at
        // the null check.
        val id = _uiState.value.printerPendingDeleteId ?: return
        _uiState.update { it.copy(printerPendingDeleteId = null) }
        io {
            deletePrinterRecord(id)
            // join waits for the reload, so the printer check below runs after the deleted printer
            // is gone from the state.
            reloadRestaurantPrinters().join()
            if (appPrefs.isAutoPrintEnabled() && !restaurantPrintConfigured()) {
                _uiState.update { it.copy(autoPrintError = appString(R.string.settings_auto_print_need_printer)) }
            }
        }
    }

    /** Sends [categoryId]'s kitchen tickets to [printerId] (null: no kitchen ticket). */
    fun assignCategoryPrinter(categoryId: Int, printerId: Long?) = io {
        // The reload is not joined; the assignment shows once the reload finishes.
        setCategoryPrinter(categoryId, printerId)
        reloadRestaurantPrinters()
    }

    // ── Receipt ─────────────────────────────────────────────────────────────

    fun onReceiptLanguageSelected(language: String) {
        // The state reads the value back from the store rather than using the argument, so any
        // change the store applies to the language shows.
        receiptConfig.language = language
        _uiState.update { it.copy(receiptLanguage = receiptConfig.language) }
    }

    fun onReceiptShowLogoToggle(enabled: Boolean) {
        receiptConfig.isShowLogo = enabled
        _uiState.update { it.copy(receiptShowLogo = enabled) }
    }

    fun onReceiptShowEmployeeToggle(enabled: Boolean) {
        receiptConfig.isShowEmployeeName = enabled
        _uiState.update { it.copy(receiptShowEmployee = enabled) }
    }

    fun onReceiptShowAdvanceTotalToggle(enabled: Boolean) {
        receiptConfig.isShowAdvanceTotal = enabled
        _uiState.update { it.copy(receiptShowAdvanceTotal = enabled) }
    }

    fun onReceiptShowQrToggle(enabled: Boolean) {
        receiptConfig.isShowQrReceipt = enabled
        _uiState.update { it.copy(receiptShowQr = enabled) }
    }

    /**
     * Every keystroke writes the whole text to the store, so the printed header always matches the
     * field.
     */
    fun onReceiptHeaderChanged(text: String) {
        receiptConfig.headerText = text
        _uiState.update { it.copy(receiptHeaderText = text) }
    }

    fun onReceiptFooterChanged(text: String) {
        receiptConfig.footerText = text
        _uiState.update { it.copy(receiptFooterText = text) }
    }

    // ── BenefitPay ──────────────────────────────────────────────────────────

    /** Turning it on needs the tender BenefitPay payments are booked under. */
    fun onBenefitPayLocalToggle(enabled: Boolean) {
        // Only turning it on is blocked; turning it off always saves. On the error path nothing is
        // stored.
        if (enabled && _uiState.value.benefitPayLinkedType == null) {
            _uiState.update { it.copy(benefitPayError = appString(R.string.settings_benefitpay_choose_type_first)) }
            return
        }
        appPrefs.setBenefitPayLocalEnabled(enabled)
        _uiState.update { it.copy(benefitPayLocallyEnabled = enabled, benefitPayError = null) }
    }

    fun onBenefitPayLinkedTypeSelected(type: String) {
        appPrefs.setBenefitPayPaymentType(type)
        _uiState.update { it.copy(benefitPayLinkedType = type, benefitPayError = null) }
    }

    // ── Sync ────────────────────────────────────────────────────────────────

    private fun refreshSyncInfo() = io {
        // Counts the pending sales and reads the recent history for the sync tab; resyncNow calls
        // this again when it ends.
        val pending = countPendingSales()
        val history = loadRecentSyncHistory()
        _uiState.update { it.copy(pendingSalesCount = pending, syncHistory = history) }
    }

    /** Pushes the pending sales, then runs the whole catalog sync from the first step. */
    fun resyncNow() {
        // A second tap while syncing is ignored. Progress, summary and error from the last run are
        // reset before the job starts.
        if (_uiState.value.isSyncing) return
        _uiState.update {
            it.copy(isSyncing = true, syncErrorMessage = null, syncComplete = false, salesSyncSummary = null, currentStepIndex = 0)
        }
        io {
            try {
                // As in runUserSync, a missing subdomain or key throws with localized text, which
                // ends up in syncErrorMessage.
                val subdomain = store.getSubdomain() ?: error(appString(R.string.sync_missing_subdomain))
                val apiKey = store.getApiKey() ?: error(appString(R.string.sync_missing_api_key))
                val api = RetrofitFactory.create(subdomain)
                val db = dbHelper.writableDatabase
                val before = countPendingSales()
                // Sales are pushed only when some are pending; the count is taken again afterwards
                // to see how many remain.
                if (before > 0) {
                    _uiState.update { it.copy(currentStepLabel = appString(R.string.settings_syncing_pending_sales)) }
                    RegisterSessionStore.syncAll(api, apiKey, db, RetrofitFactory.v1SalesUrl(subdomain))
                }
                val left = countPendingSales()
                // With 5 pending before and 2 left, the partial text gets 3 and 5. With none
                // before, the none text shows; when all are gone, the ok text gets the count sent.
                val summary = when {
                    before == 0 -> appString(R.string.settings_sales_sync_none)
                    left == 0 -> appString(R.string.settings_sales_sync_ok, before)
                    else -> appString(R.string.settings_sales_sync_partial, before - left, before)
                }
                _uiState.update { it.copy(salesSyncSummary = summary, pendingSalesCount = left) }
                // The catalog sync always starts at step 0. Its callbacks run on the IO thread and
                // move the step index, label and step count on screen.
                SyncRunner().runFrom(
                    startIndex = 0,
                    api = api,
                    apiKey = apiKey,
                    db = db,
                    context = getApplication(),
                    locationId = sessionStore.getLocationId(),
                    onStepStarted = { index, label -> _uiState.update { it.copy(currentStepIndex = index, currentStepLabel = label) } },
                    onStepSucceeded = { done -> _uiState.update { it.copy(currentStepIndex = done) } },
                    onStepCount = { count -> _uiState.update { it.copy(syncStepCount = count) } },
                )
                _uiState.update { it.copy(isSyncing = false, syncComplete = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A blank or missing exception message falls back to the generic sync failure
                // text.
                _uiState.update { it.copy(isSyncing = false, syncErrorMessage = e.message?.takeIf(String::isNotBlank) ?: appString(R.string.sync_failed)) }
            }
            // Runs after success or failure, but not after cancellation, which is rethrown above.
            refreshSyncInfo()
        }
    }

    // ── Update ──────────────────────────────────────────────────────────────

    fun checkForAppUpdate() {
        // No second check starts while a check or a download is running.
        if (_uiState.value.isCheckingUpdate || _uiState.value.isDownloadingUpdate) return
        _uiState.update { it.copy(isCheckingUpdate = true, updateMessage = appString(R.string.settings_update_checking), updateMessageIsError = false) }
        io {
            val result = fetchRemoteUpdate()
            // 401 and 403 are shown as errors. 404 means there is no published update and is not
            // an error. Any other failure uses the server's message when it has one.
            val (message, isError) = when (result) {
                is AppUpdateResult.Success ->
                    if (isRemoteVersionNewer(result.version, _uiState.value.currentAppVersion)) {
                        appString(R.string.settings_update_new, result.version) to false
                    } else {
                        appString(R.string.settings_update_up_to_date) to false
                    }
                is AppUpdateResult.Failure -> when (result.code) {
                    401, 403 -> appString(R.string.settings_update_unauthorized) to true
                    404 -> appString(R.string.settings_update_none) to false
                    else -> (result.serverMessage?.takeIf(String::isNotBlank) ?: appString(R.string.settings_update_failed)) to true
                }
            }
            // availableAppVersion is set only for a newer successful result and is emptied
            // otherwise, so downloadAppUpdate returns at its first check until a newer version is
            // found.
            val newer = (result as? AppUpdateResult.Success)?.version?.takeIf { !isError && isRemoteVersionNewer(it, _uiState.value.currentAppVersion) }
            _uiState.update {
                it.copy(isCheckingUpdate = false, availableAppVersion = newer.orEmpty(), updateMessage = message, updateMessageIsError = isError)
            }
        }
    }

    /** Downloads the newer version found by [checkForAppUpdate] and hands it to the installer. */
    fun downloadAppUpdate() {
        val s = _uiState.value
        // Nothing to install until a check has found a newer version, and a running download is
        // not started again.
        if (s.availableAppVersion.isBlank() || s.isDownloadingUpdate) return
        val app = getApplication<Application>()
        // Without the install permission the system settings open and the download does not start;
        // the user taps again after granting it.
        if (!AppUpdateInstaller.canInstall(app)) {
            _uiState.update { it.copy(updateMessage = appString(R.string.settings_update_install_permission), updateMessageIsError = true) }
            AppUpdateInstaller.openPermissionSettings(app)
            return
        }
        _uiState.update { it.copy(isDownloadingUpdate = true, updateDownloadPercent = 0, updateMessage = appString(R.string.settings_update_downloading), updateMessageIsError = false) }
        io {
            try {
                // The update is fetched again, so the download uses the current version and URL,
                // not only what the last check found.
                val latest = fetchRemoteUpdate() as? AppUpdateResult.Success ?: error(appString(R.string.settings_update_failed))
                val apk = updateApkFile(app, latest.version)
                // A file already at that version's path is used as it is; otherwise the download
                // reports its percent as it goes.
                if (!apk.exists()) appUpdateClient.download(latest.apkUrl, apk) { p -> _uiState.update { it.copy(updateDownloadPercent = p) } }
                _uiState.update { it.copy(isDownloadingUpdate = false, updateDownloadPercent = 100, updateMessage = null) }
                // The installer is started on the main thread.
                withContext(Dispatchers.Main) { AppUpdateInstaller.install(app, apk) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppErrorLog.app("App update download failed", e.message)
                _uiState.update { it.copy(isDownloadingUpdate = false, updateMessage = appString(R.string.settings_update_download_failed), updateMessageIsError = true) }
            }
        }
    }

    // ── Logs ────────────────────────────────────────────────────────────────

    fun clearLogs() = AppErrorLog.clear()

    // ── Backup, restore, export ─────────────────────────────────────────────

    /** Writes an encrypted .sw backup to Downloads, or to [uri] when the user picked a place. */
    fun backupNow(uri: Uri? = null) {
        // One backup-tab job at a time: backupJob sets backupBusy before it launches.
        if (_uiState.value.backupBusy) return
        backupJob(appString(R.string.settings_backup_working)) {
            // Locale.US keeps the stamp's digits ASCII in any UI language, so the name always
            // matches the yyyyMMdd-HHmmss pattern.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            // The backup bytes are produced inside the lambda that saveExport is given. A null uri
            // saves to Downloads; a given uri writes to the place the user picked.
            saveExport({ DatabaseBackup.exportEncrypted(dbHelper.readableDatabase) }, uri, "swpos-backup-$stamp.sw", PublicDownload.SW_BACKUP_MIME)
            appString(if (uri == null) R.string.settings_backup_saved else R.string.settings_backup_saved_picker)
        }
    }

    /** Schedules (hourly plus one now) or cancels the automatic backup. */
    fun onAutoBackupToggle(enabled: Boolean) {
        val app = getApplication<Application>()
        // When automatic backups cannot be written, nothing is saved or scheduled and only the
        // error shows.
        if (enabled && !PublicDownload.canWriteAutoBackup(app)) {
            _uiState.update { it.copy(backupMessage = appString(R.string.settings_auto_backup_permission), backupMessageIsError = true) }
            return
        }
        appPrefs.setAutoBackupEnabled(enabled)
        if (enabled) AutoBackupWorker.enable(app) else AutoBackupWorker.disable(app)
        _uiState.update {
            it.copy(
                autoBackupEnabled = enabled,
                backupMessage = if (enabled) appString(R.string.settings_auto_backup_started) else null,
                backupMessageIsError = false,
            )
        }
    }

    /** Lists the .sw backups in Downloads for the picker. */
    fun openSwPicker() = io {
        // The list is read on IO; any earlier backup message is cleared when the picker opens.
        val files = loadSwBackupFiles()
        _uiState.update { it.copy(showSwPicker = true, swBackups = files, backupMessage = null) }
    }

    /** Asks the screen to open the system file picker instead. */
    fun requestSwBrowse() {
        // The counter changes on every call, so the screen can treat each new value as one
        // request, even when the same request is repeated.
        _uiState.update { it.copy(showSwPicker = false, swBrowseRequest = it.swBrowseRequest + 1) }
    }

    fun chooseSwBackup(uri: String) {
        _uiState.update { it.copy(showSwPicker = false) }
        // The picker closes before the restore check starts.
        restoreFrom(Uri.parse(uri))
    }

    fun dismissSwPicker() {
        _uiState.update { it.copy(showSwPicker = false) }
    }

    /** Checks the picked file (a .sw name and a readable backup) and asks for confirmation. */
    fun restoreFrom(uri: Uri) {
        // The busy flag covers only the check; it is cleared again before the confirmation dialog
        // shows.
        if (_uiState.value.backupBusy) return
        _uiState.update { it.copy(backupBusy = true, backupMessage = null) }
        io {
            val payload = try {
                // A name that is not a .sw backup is rejected before the file is read. Both this
                // and an unreadable backup raise BackupFormatException, which selects the
                // wrong-type message below.
                if (!PublicDownload.isSwBackupName(displayNameOf(uri))) throw BackupFormatException()
                readBackupPayload(uri)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = if (e is BackupFormatException) R.string.settings_restore_wrong_type else R.string.settings_restore_failed
                _uiState.update { it.copy(backupBusy = false, backupMessage = appString(message), backupMessageIsError = true) }
                return@io
            }
            // The checked bytes wait in memory until confirmRestore or cancelRestore clears them.
            pendingRestore = payload
            _uiState.update { it.copy(backupBusy = false, showRestoreConfirm = true) }
        }
    }

    fun confirmRestore() {
        // Taken and cleared before the job, so a second confirm finds null and returns.
        val payload = pendingRestore ?: return
        pendingRestore = null
        _uiState.update { it.copy(showRestoreConfirm = false) }
        // No working text is shown during the restore. restoreNeedsRestart is set only after
        // restoreBackup returns without throwing.
        backupJob(null) {
            restoreBackup(payload)
            _uiState.update { it.copy(restoreNeedsRestart = true) }
            appString(R.string.settings_restore_done)
        }
    }

    fun cancelRestore() {
        pendingRestore = null
        _uiState.update { it.copy(showRestoreConfirm = false) }
    }

    fun openSalesExport() {
        _uiState.update { it.copy(showSalesExport = true, backupMessage = null) }
    }

    /** Saves the export to Downloads; without a public Downloads save the location picker is asked for. */
    fun confirmSalesExport(filter: SalesBatchFilter) {
        _uiState.update { it.copy(showSalesExport = false) }
        // Where a direct save to Downloads is possible, the export starts now; otherwise the
        // filter waits in pendingExport for exportSalesTo.
        if (PublicDownload.supportsDirectSave()) {
            exportSales(filter, null)
        } else {
            pendingExport = filter
            _uiState.update { it.copy(salesExportPickerRequest = it.salesExportPickerRequest + 1) }
        }
    }

    /** The place the user picked for the waiting export. */
    fun exportSalesTo(uri: Uri) {
        // Without a waiting export the picked uri is ignored. The filter is cleared either way, so
        // a later pick cannot reuse it.
        pendingExport?.let { exportSales(it, uri) }
        pendingExport = null
    }

    private fun exportSales(filter: SalesBatchFilter, uri: Uri?) {
        // The normalized filter is used for both the export contents and the file name, so they
        // always match.
        val f = filter.normalized()
        backupJob(appString(R.string.settings_backup_working), R.string.settings_export_sales_failed) {
            saveExport({ SalesBatchExporter.build(dbHelper.readableDatabase, f) }, uri, salesExportFileName(f), SALES_EXPORT_MIME)
            appString(if (uri == null) R.string.settings_export_sales_saved else R.string.settings_export_sales_saved_picker)
        }
    }

    fun dismissSalesExport() {
        _uiState.update { it.copy(showSalesExport = false) }
    }

    /** Runs one backup-tab job with the busy flag; its result text (or the failure text) becomes the message. */
    private fun backupJob(working: String?, failed: Int = R.string.settings_backup_failed, job: suspend () -> String) {
        // Busy is set before the launch, so a check of backupBusy right after this call already
        // sees it.
        _uiState.update { it.copy(backupBusy = true, backupMessage = working, backupMessageIsError = false) }
        io {
            val (message, isError) = try {
                job() to false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppErrorLog.app("Settings: backup job failed", e.stackTraceToString())
                // Only jobs using the default failure text switch to the restore text on a
                // BackupFormatException; the sales export keeps its own failure text.
                val text = if (failed == R.string.settings_backup_failed && e is BackupFormatException) R.string.settings_restore_failed else failed
                appString(text) to true
            }
            // The job's returned text, or the failure text, becomes the message, and busy is
            // cleared in both cases.
            _uiState.update { it.copy(backupBusy = false, backupMessage = message, backupMessageIsError = isError) }
        }
    }

    // ── Factory reset ───────────────────────────────────────────────────────

    fun openResetConfirm() {
        // The typed word is cleared on each open, so an earlier entry never confirms a new reset.
        _uiState.update { it.copy(showResetConfirmDialog = true, resetConfirmText = "") }
    }

    fun onResetConfirmTextChange(text: String) {
        _uiState.update { it.copy(resetConfirmText = text) }
    }

    fun dismissResetConfirm() {
        _uiState.update { it.copy(showResetConfirmDialog = false, resetConfirmText = "") }
    }

    /** Runs only when the typed text is the confirmation word ([RESET_WORD], any case). */
    fun confirmFactoryReset() {
        // Surrounding spaces and case are ignored, so " reset " passes; any other text makes the
        // call do nothing.
        if (!_uiState.value.resetConfirmText.trim().equals(RESET_WORD, ignoreCase = true)) return
        io { performFactoryReset(getApplication()) }
    }

    companion object {
        /**
         * Number of digits per PIN entry; onSettingsPinDigit completes the entry when this many
         * are typed.
         */
        const val PIN_LENGTH = 4
        /**
         * Upper bound for both typed and stepped print copy counts.
         */
        const val MAX_PRINT_COPIES = 10
        const val RESET_WORD = "RESET"
        /**
         * The MIME type of an .xlsx spreadsheet, matching the file name built by
         * salesExportFileName.
         */
        const val SALES_EXPORT_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

        /**
         * The name joins the filter's from and to dates as they are and adds "-unsynced" before
         * ".xlsx" when only unsynced sales are exported.
         */
        fun salesExportFileName(filter: SalesBatchFilter): String =
            "swpos-sales-${filter.fromDate}-${filter.toDate}${if (filter.unsyncedOnly) "-unsynced" else ""}.xlsx"

        /** An IPv4 address (0-255 each) or a host name. */
        fun isValidHost(host: String): Boolean {
            val h = host.trim()
            // 253 characters is the longest host name accepted; empty or whitespace-only input
            // fails.
            if (h.isEmpty() || h.length > 253) return false
            // Text of only digits and dots is treated as IPv4 and never as a host name: it needs
            // exactly four parts of 1 to 3 digits, each at most 255. Three parts, an empty part or
            // a part of 300 fail. toInt cannot overflow with at most three digits.
            if (h.all { it.isDigit() || it == '.' }) {
                val parts = h.split('.')
                return parts.size == 4 && parts.all { p -> p.length in 1..3 && p.toInt() <= 255 }
            }
            // Each dot-separated label must be 1 to 63 letters, digits or hyphens and must not
            // start with a hyphen, so a double dot or a trailing dot fails. isLetterOrDigit also
            // accepts non-ASCII letters.
            return h.split('.').all { label -> label.isNotEmpty() && label.length <= 63 && label.all { it.isLetterOrDigit() || it == '-' } && !label.startsWith('-') }
        }
    }
}
