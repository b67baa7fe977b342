/*
 * Wipes local data for a factory reset, then marks the reset as done in the UI state.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.pager.PosPushTokens
import com.alravo.swpos.util.AppErrorLog
import kotlinx.coroutines.flow.update

/**
 * Restablecimiento al estado de fábrica: borra la BD, los datos guardados y el
 * registro de errores, y marca el restablecimiento como hecho en el estado.
 */
suspend fun SettingViewModel.performFactoryReset(app: Application) {
    // Da de baja los tokens push antes de borrar la BD.
    PosPushTokens.onLogout(app)
    SwposDbHelper.deleteAndReset(app)
    store.clearAll()
    sessionStore.clearSession()
    printerStore.clearAll()
    AppErrorLog.clear()
    // This update runs only after every wipe step returns, so an exception in any of them leaves
    // resetComplete false and the dialog open.
    _uiState.update { it.copy(showResetConfirmDialog = false, resetConfirmText = "", resetComplete = true) }
}
