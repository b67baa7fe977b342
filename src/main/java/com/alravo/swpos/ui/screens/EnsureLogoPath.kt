package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.data.CompanyLogoStore

/** Ruta al logo en caché (lo descarga si hace falta); null si no hay. */
suspend fun SettingViewModel.ensureLogoPath(): String? = CompanyLogoStore.ensureDownloaded(getApplication<Application>(), dbHelper.writableDatabase)
