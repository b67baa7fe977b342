/*
 * Holds everything the settings screen shows as one immutable value: the selected tab, sales and
 * printing preferences, the single and multi-printer setups, sync progress and history, receipt
 * options, the settings PIN prompt, the in-app update, backups, sales export and users. Because it
 * is a data class, a new state is made with copy(), changing only some fields, and equality
 * compares every field, lists included by content. Each default describes a fresh screen before
 * any data is loaded. Several features pair one message text with a Boolean that marks it as an
 * error, instead of keeping separate success and error fields.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CategoryPrinterAssignment
import com.alravo.swpos.data.LocalPrinter
import com.alravo.swpos.data.SwBackupFile
import com.alravo.swpos.data.SyncHistoryRow
import com.alravo.swpos.data.SyncRunner
import com.alravo.swpos.printer.BluetoothPrinterDevice
import com.alravo.swpos.util.AppErrorLogEntry

/**
 * Printer ports and the copy count are Strings ("9100", "1"), so they hold exactly what was typed.
 * The printer editor fields start with the same values as the main printer fields ("network",
 * "9100"). Sync progress starts at step 0 of 11, with the label taken from
 * SyncRunner.initialLabel. The two Int request fields start at 0, and their comment calls them
 * request counters. The nullable id fields (editingPrinterId, printerPendingDeleteId,
 * accessUserId, syncingUserId) and pinPrompt all start as null.
 */
data class SettingUiState(
    val selectedTab: SettingTab = SettingTab.GENERAL,
    val companyName: String = "",
    val expireDate: String = "",
    val daysRemaining: Int = 0,
    val isRestaurant: Boolean = false,
    val screenAlwaysOn: Boolean = false,
    val pagerEnabled: Boolean = true,
    val beepEnabled: Boolean = true,
    val selectedLanguage: String = "en",
    val autoPrintEnabled: Boolean = false,
    val autoPrintError: String? = null,
    val whatsappReceiptEnabled: Boolean = true,
    val changeUserDuringSales: Boolean = false,
    val splitPaymentEnabled: Boolean = true,
    val zeroAmountSalesEnabled: Boolean = false,
    val hideOutOfStockItems: Boolean = false,
    val printAfterHoldSales: Boolean = false,
    val sendWhatsappOnHold: Boolean = false,
    val syncHoldSales: Boolean = false,
    val printCopyCount: String = "1",
    val posLayoutMode: String = "items",
    // BenefitPay config.
    val benefitPaySyncEnabled: Boolean = false,
    val benefitPayLocallyEnabled: Boolean = false,
    val availablePaymentTypes: List<String> = emptyList(),
    val benefitPayLinkedType: String? = null,
    val benefitPayError: String? = null,
    val printerType: String = "network",
    val printerIp: String = "",
    val printerPort: String = "9100",
    val builtInPrinterLabel: String? = null,
    val builtInPrinterAvailable: Boolean = false,
    val bluetoothAddress: String = "",
    val bluetoothName: String = "",
    val bluetoothDevices: List<BluetoothPrinterDevice> = emptyList(),
    val bluetoothAvailable: Boolean = false,
    val bluetoothEnabled: Boolean = false,
    val bluetoothPermissionGranted: Boolean = false,
    val bluetoothStatusReady: Boolean = false,
    // Restaurant multi-printer setup.
    val restaurantPrinters: List<LocalPrinter> = emptyList(),
    val categoryPrinterAssignments: List<CategoryPrinterAssignment> = emptyList(),
    val showPrinterEditor: Boolean = false,
    val editingPrinterId: Long? = null,
    val editorPrinterName: String = "",
    val editorPrinterType: String = "network",
    val editorPrinterIp: String = "",
    val editorPrinterPort: String = "9100",
    val editorBluetoothAddress: String = "",
    val editorBluetoothName: String = "",
    val editorIsCustomerPrinter: Boolean = false,
    val printerPendingDeleteId: Long? = null,
    val testResult: String? = null,
    val isTesting: Boolean = false,
    val printerError: String? = null,
    // Sync + operational tools.
    val pendingSalesCount: Int = 0,
    val currentStepIndex: Int = 0,
    val syncStepCount: Int = 11,
    val currentStepLabel: String = SyncRunner.initialLabel,
    val isSyncing: Boolean = false,
    val syncErrorMessage: String? = null,
    val syncComplete: Boolean = false,
    val salesSyncSummary: String? = null,
    val syncHistory: List<SyncHistoryRow> = emptyList(),
    val showResetConfirmDialog: Boolean = false,
    val resetConfirmText: String = "",
    val resetComplete: Boolean = false,
    val logsVisible: Boolean = false,
    val errorLogs: List<AppErrorLogEntry> = emptyList(),
    // Receipt customization.
    val receiptLanguage: String = "en",
    val receiptShowLogo: Boolean = true,
    val receiptShowEmployee: Boolean = true,
    val receiptShowAdvanceTotal: Boolean = true,
    val receiptHeaderText: String = "",
    val receiptFooterText: String = "",
    val receiptShowQr: Boolean = true,
    val receiptLogoPath: String? = null,
    val receiptReturnPolicy: String = "",
    // Settings PIN.
    val settingsPinSet: Boolean = false,
    val pinPrompt: SettingsPinPrompt? = null,
    val pinInput: String = "",
    val pinConfirm: String = "",
    val pinError: String? = null,
    // In-app update flow.
    val currentAppVersion: String = "",
    val availableAppVersion: String = "",
    val updateMessage: String? = null,
    val updateMessageIsError: Boolean = false,
    val isCheckingUpdate: Boolean = false,
    val isDownloadingUpdate: Boolean = false,
    val updateDownloadPercent: Int = 0,
    // .sw backup & restore.
    val autoBackupEnabled: Boolean = false,
    val backupBusy: Boolean = false,
    val backupMessage: String? = null,
    val backupMessageIsError: Boolean = false,
    val showRestoreConfirm: Boolean = false,
    val restoreNeedsRestart: Boolean = false,
    val showSwPicker: Boolean = false,
    val swBackups: List<SwBackupFile> = emptyList(),
    val swBrowseRequest: Int = 0,
    // Sales export.
    val showSalesExport: Boolean = false,
    // Request counter for the sales export file picker.
    val salesExportPickerRequest: Int = 0,
    // Users.
    val users: List<SettingsUserRow> = emptyList(),
    val usersLoaded: Boolean = false,
    val accessUserId: Int? = null,
    val syncingUserId: Int? = null,
    val usersSyncing: Boolean = false,
    val usersMessage: String? = null,
    val usersMessageIsError: Boolean = false,
)
