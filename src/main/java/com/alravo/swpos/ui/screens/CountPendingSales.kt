package com.alravo.swpos.ui.screens

/** Número de ventas pendientes de sincronizar. */
suspend fun SettingViewModel.countPendingSales(): Int = salesRepository.getPendingSaleIds(dbHelper.readableDatabase).size
