/*
 * Reads a backup file from a URI and extracts its payload.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.net.Uri
import com.alravo.swpos.data.BackupFormatException
import com.alravo.swpos.data.DatabaseBackup

/** Lee un respaldo del URI y extrae su payload. */
suspend fun SettingViewModel.readBackupPayload(uri: Uri): ByteArray {
    // The whole file is read into memory; a stream that cannot be opened raises
    // BackupFormatException rather than an IO error.
    val bytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
        ?: throw BackupFormatException()
    return DatabaseBackup.readPayload(bytes)
}
