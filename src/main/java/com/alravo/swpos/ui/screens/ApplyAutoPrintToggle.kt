/*
 * Switches the auto-print preference, refusing to turn it on while no printer is configured.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.R
import com.alravo.swpos.printer.ReceiptPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Aplica el toggle de auto-imprimir. Activarlo sólo se permite si hay impresora
 * configurada; si no, se desactiva y se muestra el mensaje de que necesita impresora.
 */
suspend fun SettingViewModel.applyAutoPrintToggle(enabled: Boolean) {
    if (enabled) {
        // Getting the database and checking printers runs on the IO dispatcher; turning the option
        // off skips the check.
        val configured = withContext(Dispatchers.IO) {
            ReceiptPrinter.isPrintConfigured(getApplication<Application>(), dbHelper.readableDatabase)
        }
        if (!configured) {
            // On refusal the saved preference is left unchanged, and the switch is forced back off
            // with an explanatory message.
            _uiState.update {
                it.copy(autoPrintEnabled = false, autoPrintError = appString(R.string.settings_auto_print_need_printer))
            }
            return
        }
    }
    // The preference is saved before the UI state changes, and a successful change clears any
    // earlier message.
    appPrefs.setAutoPrintEnabled(enabled)
    _uiState.update { it.copy(autoPrintEnabled = enabled, autoPrintError = null) }
}
