/*
 * Keeps a local PNG copy of the company logo whose URL sits in the settings row with id 1, and
 * stores the copy's file path back in that row. ensureDownloaded reads the URL, resolves relative
 * forms, and names the file from the URL's hash, so a changed URL gets a new file. It reuses an
 * existing file; otherwise it empties the directory, downloads, and records the new path or null.
 * localPath reads the stored path without any network access.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object CompanyLogoStore {
    private const val TAG = "CompanyLogoStore"
    private const val DIR_NAME = "receipt_logo"

    /**
     * Built on first download and then shared by every call; the timeouts cap how long a coroutine
     * can block.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun localPath(db: SQLiteDatabase): String? {
        return try {
            db.rawQuery(
                "SELECT company_logo_path FROM settings WHERE id = 1",
                null
            ).use { cursor ->
                if (!cursor.moveToFirst() || cursor.isNull(0)) return null
                // A stored path whose file has since been deleted counts as no logo, so callers
                // never get a path to a missing file.
                cursor.getString(0)?.takeIf { it.isNotBlank() && File(it).isFile }
            }
        } catch (_: Exception) {
            null
        }
    }

    fun sourceUrl(db: SQLiteDatabase): String? {
        return try {
            db.rawQuery(
                "SELECT company_logo FROM settings WHERE id = 1",
                null
            ).use { cursor ->
                if (!cursor.moveToFirst() || cursor.isNull(0)) return null
                cursor.getString(0)?.trim()?.takeIf { it.isNotBlank() }
            }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun ensureDownloaded(context: Context, db: SQLiteDatabase): String? =
        withContext(Dispatchers.IO) {
            val remote = sourceUrl(db)
            // With no configured URL, the cached file and stored path are both dropped so a
            // removed logo does not linger.
            if (remote == null) {
                clearFiles(context)
                updatePath(db, null)
                return@withContext null
            }

            val url = resolveUrl(context, remote)
            val target = File(logoDir(context), fileNameFor(url))
            // The same URL always hashes to the same name, so an existing file means this URL was
            // already fetched and only the stored path is refreshed.
            if (target.isFile) {
                updatePath(db, target.absolutePath)
                return@withContext target.absolutePath
            }

            // Emptying the directory before fetching keeps at most one logo file, but a failed
            // download leaves no earlier logo behind.
            clearFiles(context)
            if (!download(url, target)) {
                updatePath(db, null)
                return@withContext null
            }

            updatePath(db, target.absolutePath)
            target.absolutePath
        }

    private fun download(url: String, target: File): Boolean {
        return try {
            httpClient.newCall(
                Request.Builder().url(url).get().build()
            ).execute().use { response ->
                if (!response.isSuccessful) return false
                val body = response.body ?: return false
                val bytes = body.bytes()
                // Decoding confirms the bytes are an image, and content that cannot be decoded
                // returns false before any file is written.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
                target.parentFile?.mkdirs()
                // Re-encoding as PNG at quality 100 matches the .png name from fileNameFor,
                // whatever format the server sent.
                FileOutputStream(target).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                if (!bitmap.isRecycled) bitmap.recycle()
                target.isFile
            }
        } catch (e: Exception) {
            Log.w(TAG, "Company logo download failed", e)
            // Removes any partly written file so a later call does not treat it as a finished
            // download.
            target.delete()
            false
        }
    }

    // Relative URLs are resolved against the configured subdomain host.
    private fun resolveUrl(context: Context, raw: String): String {
        val url = raw.trim()
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
            return url
        }
        val subdomain = ApiConfigStore(context).getSubdomain()?.trim().orEmpty()
        val base = if (subdomain.isNotBlank()) System.getProperty("swpos.logo.host", "https://%s.pos-host.example").format(subdomain) else ""
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("/") -> "$base$url"
            else -> "$base/$url"
        }
    }

    private fun updatePath(db: SQLiteDatabase, path: String?) {
        try {
            val values = ContentValues().apply {
                if (path.isNullOrBlank()) putNull("company_logo_path") else put("company_logo_path", path)
            }
            db.update("settings", values, "id = 1", null)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to store company logo path", e)
        }
    }

    private fun logoDir(context: Context): File =
        File(context.applicationContext.filesDir, DIR_NAME)

    private fun fileNameFor(url: String): String = "company_logo_${url.hashCode()}.png"

    private fun clearFiles(context: Context) {
        logoDir(context).listFiles()?.forEach { it.delete() }
    }
}
