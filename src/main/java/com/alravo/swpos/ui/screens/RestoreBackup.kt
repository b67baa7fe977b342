package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.DatabaseBackup

// ── Restaurar copia de seguridad ────────────────────────────────────────────

suspend fun SettingViewModel.restoreBackup(json: ByteArray) = DatabaseBackup.restore(dbHelper.writableDatabase, json)
