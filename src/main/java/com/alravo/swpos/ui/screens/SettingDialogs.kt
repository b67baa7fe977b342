/*
 * The dialogs of the settings screen, all drawn inside the screen with KeyboardAwareDialogHost so
 * the on-screen keyboard stays above their fields: setting the PIN, a user's access, deleting and
 * editing a category printer, the .sw backup picker, the restore confirmation and its restart,
 * the sales export (with its calendar) and the typed factory-reset confirmation.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.SalesBatchFilter
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.keyboard.KeyboardAwareDialogHost
import com.alravo.swpos.ui.theme.SwposUi
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

/**
 * Short alias for the shared, fixed button contents; each dialog button below passes one of its
 * lambdas as its content slot, while buttons whose text is built here (the calendar's OK, the
 * export button) draw their own Text instead.
 */
private val Slots = `ComposableSingletons$SettingScreenKt`

// ── Dialogs ─────────────────────────────────────────────────────────────────

/** A titled dialog card inside the screen; the buttons sit at its end. */
@Composable
internal fun SettingsDialog(
    title: String,
    onDismiss: () -> Unit,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismiss is passed straight to the host, so whatever closes the dialog from outside runs
    // the same callback as the dialog's own cancel button, wherever the caller wired them alike.
    KeyboardAwareDialogHost(onDismiss = onDismiss) {
        Column(Modifier.padding(20.dp)) {
            Text(title, color = SwposUi.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // weight(1f, fill = false) lets this middle column shrink and scroll when the card
            // runs out of height, which keeps the title and button row in view; without fill =
            // false a short body would be stretched to take all the free space.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
            Spacer(Modifier.height(16.dp))
            // Buttons are packed against the end edge with 8 dp between them, so the last button
            // passed in ends up rightmost.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically, content = buttons)
        }
    }
}

@Composable
internal fun SettingDialogs(state: SettingUiState, viewModel: SettingViewModel, navController: NavHostController, openBluetoothSettings: () -> Unit) {
    // SET and CONFIRM share one dialog and differ only in the prompt above the keypad; UNLOCK is
    // not handled here, because the screen itself replaces its tabs with the keypad for that case.
    when (state.pinPrompt) {
        SettingsPinPrompt.SET, SettingsPinPrompt.CONFIRM -> SettingsDialog(
            title = stringResource(R.string.settings_set_pin),
            onDismiss = viewModel::dismissPinPrompt,
            buttons = {
                if (state.settingsPinSet) TextButton(onClick = remember(viewModel) { ClearSettingsPinAction(viewModel) }, content = Slots.lambda_2033019121)
                TextButton(onClick = viewModel::dismissPinPrompt, content = Slots.lambda1420548508)
            },
        ) {
            SettingsPinPad(
                state,
                viewModel,
                stringResource(if (state.pinPrompt == SettingsPinPrompt.SET) R.string.settings_pin_enter else R.string.settings_pin_confirm),
            )
        }
        else -> Unit
    }

    // The dialog follows accessUserId: when no user in the list has that id, nothing is drawn, so
    // removing the user also closes the dialog.
    val accessUser = state.users.firstOrNull { it.id == state.accessUserId }
    if (accessUser != null) {
        SettingsDialog(
            title = stringResource(R.string.settings_users_access) + " · " + accessUser.username,
            onDismiss = viewModel::dismissUserAccess,
            buttons = { TextButton(onClick = remember(viewModel) { DismissUserAccessAction(viewModel) }, content = Slots.lambda_903975518) },
        ) {
            // The switch reads the user's current disableHoldSales straight from the list, so it
            // redraws from the view model's state after each toggle.
            SettingSwitchRow(stringResource(R.string.settings_users_disable_hold), accessUser.disableHoldSales, viewModel::onUserHoldDisabledToggle)
        }
    }

    // Both buttons only report the choice; the id waiting for deletion is kept in the view model,
    // which clears or acts on it.
    if (state.printerPendingDeleteId != null) {
        SettingsDialog(
            title = stringResource(R.string.settings_printer_delete),
            onDismiss = viewModel::dismissDeletePrinter,
            buttons = {
                TextButton(onClick = viewModel::dismissDeletePrinter, content = Slots.lambda_2098359688)
                TextButton(onClick = viewModel::confirmDeletePrinter, content = Slots.lambda_1843793425)
            },
        ) { Hint(stringResource(R.string.settings_printer_delete_confirm), SwposUi.text) }
    }

    // The add/edit printer form is drawn only while its flag is set.
    if (state.showPrinterEditor) PrinterEditorDialog(state, viewModel, openBluetoothSettings)

    if (state.showSwPicker) {
        SettingsDialog(
            title = stringResource(R.string.settings_sw_picker_title),
            onDismiss = viewModel::dismissSwPicker,
            buttons = {
                TextButton(onClick = remember(viewModel) { DismissSwPickerAction(viewModel) }, content = Slots.lambda2062019286)
                TextButton(onClick = remember(viewModel) { RequestSwBrowseAction(viewModel) }, content = Slots.lambda_1252521215)
            },
        ) {
            Hint(stringResource(R.string.settings_sw_picker_subtitle))
            // With no .sw files found, a message and a hint replace the list, and the dialog's
            // browse button is still there to pick a file by hand.
            if (state.swBackups.isEmpty()) {
                Text(stringResource(R.string.settings_sw_picker_empty), color = SwposUi.text, style = MaterialTheme.typography.bodyLarge)
                Hint(stringResource(R.string.settings_sw_picker_empty_hint))
            } else {
                val files = state.swBackups
                val choose = remember(viewModel) { ChooseSwBackupAction(viewModel) }
                // The list is capped at 320 dp so a long set of backups scrolls inside the dialog,
                // below the hint, instead of pushing the buttons away.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // SwBackupPickerItem returns the row content for the list, which is called
                    // here with the item scope and index; tapping a row passes that backup's uri
                    // to the view model.
                    items(files.size) { index -> SwBackupPickerItem(files) { choose(it.uri) }(this, index) }
                }
            }
        }
    }

    // The confirm button uses the danger color because restoring replaces the device's current
    // data.
    if (state.showRestoreConfirm) {
        SettingsDialog(
            title = stringResource(R.string.settings_restore_title),
            onDismiss = viewModel::cancelRestore,
            buttons = {
                TextButton(onClick = remember(viewModel) { CancelRestoreAction(viewModel) }, content = Slots.lambda1586521135)
                Button(
                    onClick = remember(viewModel) { ConfirmRestoreAction(viewModel) },
                    colors = ButtonDefaults.buttonColors(containerColor = SwposUi.danger),
                    content = Slots.lambda1618700518,
                )
            },
        ) { Hint(stringResource(R.string.settings_restore_body), SwposUi.text) }
    }

    if (state.restoreNeedsRestart) {
        // The restored data is read from the start again, as after a fresh launch.
        val restart = { navController.navigate(Screen.Splash.route) { popUpTo(0) { inclusive = true } } }
        SettingsDialog(
            title = stringResource(R.string.settings_restore_title),
            onDismiss = restart,
            buttons = { TextButton(onClick = restart, content = Slots.lambda2134650106) },
        ) { Hint(stringResource(R.string.settings_restore_done), SwposUi.text) }
    }

    if (state.showSalesExport) SalesExportDialog(viewModel)

    if (state.showResetConfirmDialog) {
        SettingsDialog(
            title = stringResource(R.string.settings_reset_title),
            onDismiss = viewModel::dismissResetConfirm,
            buttons = {
                TextButton(onClick = viewModel::dismissResetConfirm, content = Slots.lambda1323054112)
                Button(
                    onClick = viewModel::confirmFactoryReset,
                    enabled = state.resetConfirmText.trim().equals(SettingViewModel.RESET_WORD, ignoreCase = true),
                    colors = ButtonDefaults.buttonColors(containerColor = SwposUi.danger),
                    content = Slots.lambda241223063,
                )
            },
        ) {
            Hint(stringResource(R.string.settings_reset_body), SwposUi.text)
            AppTextField(
                value = state.resetConfirmText,
                onValueChange = viewModel::onResetConfirmTextChange,
                label = stringResource(R.string.settings_reset_confirm_label, SettingViewModel.RESET_WORD),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
internal fun PrinterEditorDialog(state: SettingUiState, viewModel: SettingViewModel, openBluetoothSettings: () -> Unit) {
    // The connection fields get the normalized type while the chips get the raw value from state.
    val type = PrinterConfigStore.normalizeType(state.editorPrinterType)
    SettingsDialog(
        title = stringResource(if (state.editingPrinterId == null) R.string.settings_printer_add else R.string.settings_printer_edit),
        onDismiss = viewModel::dismissPrinterEditor,
        buttons = {
            if (state.isTesting) CircularProgressIndicator(Modifier.size(24.dp), color = SwposUi.navy)
            TextButton(onClick = viewModel::dismissPrinterEditor, content = Slots.lambda1626261763)
            OutlinedButton(onClick = remember(viewModel) { SendEditorTestPrintAction(viewModel) }, enabled = !state.isTesting, content = Slots.lambda_1618630608)
            Button(onClick = viewModel::saveEditorPrinter, colors = ButtonDefaults.buttonColors(containerColor = SwposUi.navy), content = Slots.lambda254426201)
        },
    ) {
        AppTextField(
            value = state.editorPrinterName,
            onValueChange = remember(viewModel) { EditorPrinterNameChangeAction(viewModel) },
            label = stringResource(R.string.settings_printer_name),
            modifier = Modifier.fillMaxWidth(),
        )
        PrinterTypeChips(state.editorPrinterType, viewModel::onEditorPrinterTypeSelected)
        PrinterConnectionFields(
            type, state, viewModel, state.editorPrinterIp, remember(viewModel) { EditorPrinterIpChangeAction(viewModel) },
            state.editorPrinterPort, remember(viewModel) { EditorPrinterPortChangeAction(viewModel) }, state.editorBluetoothAddress,
            remember(viewModel) { EditorBluetoothDeviceSelectedAction(viewModel) }, null, openBluetoothSettings, Slots.lambda1333425000,
        )
        SettingSwitchRow(stringResource(R.string.settings_printer_is_customer), state.editorIsCustomerPrinter, remember(viewModel) { EditorIsCustomerToggleAction(viewModel) })
        // Any save error and the last test result are both shown under the fields, error first.
        Message(state.printerError, true)
        Message(state.testResult, false)
    }
}

/** Date range (two date buttons, each opening a calendar) and all or only unsynced sales. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SalesExportDialog(viewModel: SettingViewModel) {
    // Dates are kept as epoch-day Longs so rememberSaveable can store them across activity
    // recreation; by default the range runs from the first day of the current month to today in
    // the device's zone.
    var from by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).toEpochDay()) }
    var to by rememberSaveable { mutableStateOf(LocalDate.now().toEpochDay()) }
    var unsyncedOnly by rememberSaveable { mutableStateOf(false) }
    // Which date is being picked is only remembered, not saved, so recreating the activity closes
    // an open calendar while the chosen dates stay.
    var editing by remember { mutableStateOf<SalesExportDateTarget?>(null) }
    val target = editing
    if (target != null) {
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = LocalDate.ofEpochDay(if (target == SalesExportDateTarget.From) from else to)
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Dismissing or cancelling the calendar only returns to the export dialog; the export
        // itself stays open.
        SettingsDialog(
            title = stringResource(R.string.settings_export_sales_subtitle),
            onDismiss = { editing = null },
            buttons = {
                TextButton(onClick = { editing = null }, content = Slots.lambda90151608)
                TextButton(onClick = {
                    picker.selectedDateMillis?.let { millis ->
                        val day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toEpochDay()
                        // OK writes the picked day into the date that opened the calendar; with no
                        // day selected it just closes and both dates stay as they were.
                        if (target == SalesExportDateTarget.From) from = day else to = day
                    }
                    editing = null
                }) { Text(stringResource(R.string.action_ok), color = SwposUi.navy) }
            },
        ) { DatePicker(state = picker, showModeToggle = false, title = null, headline = null) }
        // While a date is being picked, only the calendar is drawn; returning here skips the
        // export dialog until editing is cleared again.
        return
    }
    // The filter is built from the current epoch days and chip choice when the export button is
    // pressed, so later edits are always used.
    SettingsDialog(
        title = stringResource(R.string.settings_export_sales_action),
        onDismiss = viewModel::dismissSalesExport,
        buttons = {
            TextButton(onClick = remember(viewModel) { DismissSalesExportAction(viewModel) }, content = Slots.lambda_1530240765)
            val confirm = remember(viewModel) { ConfirmSalesExportAction(viewModel) }
            Button(
                onClick = { confirm(SalesBatchFilter(LocalDate.ofEpochDay(from), LocalDate.ofEpochDay(to), unsyncedOnly)) },
                colors = ButtonDefaults.buttonColors(containerColor = SwposUi.navy),
            ) { Text(stringResource(R.string.settings_export_sales_action)) }
        },
    ) {
        Hint(stringResource(R.string.settings_export_sales_subtitle))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { editing = SalesExportDateTarget.From }, modifier = Modifier.weight(1f)) {
                Text(LocalDate.ofEpochDay(from).toString(), color = SwposUi.text)
            }
            OutlinedButton(onClick = { editing = SalesExportDateTarget.To }, modifier = Modifier.weight(1f)) {
                Text(LocalDate.ofEpochDay(to).toString(), color = SwposUi.text)
            }
        }
        // The chip keys map to the boolean: "unsynced" sets unsyncedOnly, and "all" or any other
        // key clears it.
        ChoiceChips(
            listOf("all" to stringResource(R.string.settings_export_sales_all), "unsynced" to stringResource(R.string.settings_export_sales_unsynced)),
            if (unsyncedOnly) "unsynced" else "all",
        ) { unsyncedOnly = it == "unsynced" }
    }
}
