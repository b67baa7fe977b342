/*
 * Writes export bytes either to the public Downloads folder or to a document URI the user picked.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.net.Uri
import com.alravo.swpos.data.PublicDownload
import java.io.IOException

// ── Selector de archivo ──────────────────────────────────────────────────────

/**
 * Escribe (via [produce]) el contenido del archivo a guardar. Sin [uri] el archivo cae en
 * Descargas; con [uri] (selector de ubicación) se escribe en ese archivo.
 */
suspend fun SettingViewModel.saveExport(
    produce: () -> ByteArray,
    uri: Uri?,
    displayName: String,
    mimeType: String,
) {
    // The content is built before any destination is opened, so an exception from produce stops
    // before anything is written.
    val bytes = produce()
    val application = getApplication<Application>()
    if (uri == null) {
        PublicDownload.save(application, displayName, mimeType, bytes)
    } else {
        // A null stream from openOutputStream becomes an IOException; use closes the stream even
        // when the write fails.
        application.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(bytes)
            out.flush()
        } ?: throw IOException("Could not open the file")
    }
}
