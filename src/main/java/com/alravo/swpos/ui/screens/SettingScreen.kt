/*
 * The settings screen. With a settings PIN set it first shows only the PIN keypad; once unlocked
 * (or with no PIN) a scrollable tab row switches between the eleven SettingTab pages (Category
 * printers only in restaurant mode). Every control calls SettingViewModel, mostly through the
 * *ToggleReference / *Action pieces beside this file, and the fixed button labels, icons and
 * texts come from `ComposableSingletons$SettingScreenKt`. Dialogs are drawn inside the screen with
 * KeyboardAwareDialogHost, so the on-screen keyboard stays above their text fields. The screen
 * also owns what only it can do: the system file pickers (restore, sales export and backup
 * locations), the Bluetooth and storage permission requests, keeping the screen on at once, and
 * leaving for the first-run flow after a factory reset or a restore. The tab pages are in
 * SettingTabs.kt and the dialogs in SettingDialogs.kt.
 */

package com.alravo.swpos.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.PublicDownload
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.printer.BluetoothPrinter
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposUi

@Composable
fun SettingScreen(
    navController: NavHostController,
    viewModel: SettingViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // "Keep screen on" applies at once here; MainActivity applies the saved value on each resume.
    LaunchedEffect(state.screenAlwaysOn) {
        val window = (context as? Activity)?.window ?: return@LaunchedEffect
        if (state.screenAlwaysOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // After a factory reset nothing is set up any more: start again at Splash, which sends a
    // device without its startup flag to the first-run screens.
    LaunchedEffect(state.resetComplete) {
        if (state.resetComplete) navController.navigate(Screen.Splash.route) { popUpTo(0) { inclusive = true } }
    }

    val restorePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::restoreFrom)
    }
    // Each request opens a picker once: the last one handled survives the activity being
    // recreated (a language change), while the view model and its counters stay.
    var browseHandled by rememberSaveable { mutableIntStateOf(state.swBrowseRequest) }
    LaunchedEffect(state.swBrowseRequest) {
        if (state.swBrowseRequest > browseHandled) {
            browseHandled = state.swBrowseRequest
            restorePicker.launch(arrayOf("*/*"))
        }
    }
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(SettingViewModel.SALES_EXPORT_MIME)) { uri ->
        uri?.let(viewModel::exportSalesTo)
    }
    var exportHandled by rememberSaveable { mutableIntStateOf(state.salesExportPickerRequest) }
    LaunchedEffect(state.salesExportPickerRequest) {
        if (state.salesExportPickerRequest > exportHandled) {
            exportHandled = state.salesExportPickerRequest
            exportPicker.launch("swpos-sales.xlsx")
        }
    }
    val backupPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(PublicDownload.SW_BACKUP_MIME)) { uri ->
        uri?.let(viewModel::backupNow)
    }
    val bluetoothPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.refreshBluetoothDevices()
    }
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.onAutoBackupToggle(true)
    }
    val openBluetoothSettings = {
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    val selectTab = remember(viewModel) { SelectSettingTabAction(viewModel) }

    Box(Modifier.fillMaxSize().background(SwposUi.bg)) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            SwposHeader(
                title = stringResource(R.string.settings_title),
                subtitle = state.companyName.takeIf { it.isNotBlank() },
                onBack = { navController.popBackStack() },
            )
            Spacer(Modifier.height(8.dp))
            if (state.pinPrompt == SettingsPinPrompt.UNLOCK) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    SwposCard(Modifier.widthIn(max = 380.dp)) {
                        Text(
                            stringResource(R.string.settings_pin_unlock),
                            color = SwposUi.muted,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                        Spacer(Modifier.height(8.dp))
                        SettingsPinPad(state, viewModel, stringResource(R.string.settings_pin_enter))
                    }
                }
                return@Column
            }
            val tabs = SettingTab.entries.filter { it != SettingTab.CATEGORY_PRINTERS || state.isRestaurant }
            ScrollableTabRow(
                selectedTabIndex = tabs.indexOf(state.selectedTab).coerceAtLeast(0),
                containerColor = SwposUi.bg,
                contentColor = SwposUi.navy,
                edgePadding = 0.dp,
            ) {
                tabs.forEach { tab ->
                    Tab(
                        selected = tab == state.selectedTab,
                        onClick = { selectTab(tab) },
                        text = { Text(stringResource(tab.labelRes), maxLines = 1) },
                        selectedContentColor = SwposUi.navy,
                        unselectedContentColor = SwposUi.muted,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (state.selectedTab) {
                    SettingTab.GENERAL -> GeneralTab(state, viewModel)
                    SettingTab.USERS -> UsersTab(state, viewModel)
                    SettingTab.PRINTER -> PrinterTab(state, viewModel, { bluetoothPermission.launch(BluetoothPrinter.requiredPermissions()) }, openBluetoothSettings)
                    SettingTab.CATEGORY_PRINTERS -> CategoryPrintersTab(state, viewModel)
                    SettingTab.RECEIPT -> ReceiptTab(state, viewModel)
                    SettingTab.BENEFITPAY -> BenefitPayTab(state, viewModel)
                    SettingTab.SYNC -> SyncTab(state, viewModel)
                    SettingTab.UPDATE -> UpdateTab(state, viewModel)
                    SettingTab.LOGS -> LogsTab(state, viewModel)
                    SettingTab.BACKUP -> BackupTab(
                        state,
                        viewModel,
                        onBackup = {
                            if (PublicDownload.supportsDirectSave()) viewModel.backupNow() else backupPicker.launch("swpos-backup.sw")
                        },
                        onAutoBackup = { on ->
                            if (on && !PublicDownload.canWriteAutoBackup(context)) {
                                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            } else {
                                viewModel.onAutoBackupToggle(on)
                            }
                        },
                    )
                    SettingTab.RESET -> ResetTab(viewModel)
                }
            }
        }
        SettingDialogs(state, viewModel, navController, openBluetoothSettings)
    }
}
