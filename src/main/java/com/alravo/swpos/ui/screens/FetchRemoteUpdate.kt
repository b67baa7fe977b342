package com.alravo.swpos.ui.screens

import com.alravo.swpos.update.AppUpdateResult

// ── Actualizaciones OTA ─────────────────────────────────────────────────────

suspend fun SettingViewModel.fetchRemoteUpdate(): AppUpdateResult = appUpdateClient.fetchLatest()
