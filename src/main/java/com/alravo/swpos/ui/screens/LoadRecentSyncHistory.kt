package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.SyncHistoryRow

// ── Historial de sincronizaciones ────────────────────────────────────────────

/** Últimas entradas del historial de sincronizaciones. */
suspend fun SettingViewModel.loadRecentSyncHistory(): List<SyncHistoryRow> = historyRepository.getRecentHistory(dbHelper.readableDatabase)
