package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.data.PublicDownload
import com.alravo.swpos.data.SwBackupFile

/** Lista los respaldos de Descargas. */
suspend fun SettingViewModel.loadSwBackupFiles(): List<SwBackupFile> = PublicDownload.listSwBackups(getApplication<Application>())
