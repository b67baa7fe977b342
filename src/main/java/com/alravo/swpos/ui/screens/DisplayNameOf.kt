package com.alravo.swpos.ui.screens

import android.app.Application
import android.net.Uri
import com.alravo.swpos.data.PublicDownload

/** Nombre legible del archivo del URI. */
suspend fun SettingViewModel.displayNameOf(uri: Uri): String? = PublicDownload.displayName(getApplication<Application>(), uri)
