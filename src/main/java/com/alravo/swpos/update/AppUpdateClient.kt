/*
 * Asks the update service for the newest Android build and downloads its APK with progress.
 */
package com.alravo.swpos.update

import com.alravo.swpos.network.VswGson
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateClient(private val client: OkHttpClient = OkHttpClient()) {

    suspend fun fetchLatest(): AppUpdateResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$LATEST_URL?platform=android").header("Accept", "application/json").build()
        try {
            client.newCall(request).execute().use { resp ->
                val body = runCatching { VswGson.instance.fromJson(resp.body?.string(), JsonObject::class.java) }.getOrNull()
                val version = body?.get("version")?.takeIf { it.isJsonPrimitive }?.asString
                val apkUrl = body?.get("apk_url")?.takeIf { it.isJsonPrimitive }?.asString
                if (resp.isSuccessful && !version.isNullOrBlank() && !apkUrl.isNullOrBlank()) {
                    AppUpdateResult.Success(version, apkUrl)
                } else {
                    val message = (body?.get("message") ?: body?.get("error"))?.takeIf { it.isJsonPrimitive }?.asString
                    AppUpdateResult.Failure(resp.code, message)
                }
            }
        } catch (e: Exception) {
            AppUpdateResult.Failure(null, e.message)
        }
    }

    /** Writes the file to a temporary name first, so [target] exists only once it is complete. */
    suspend fun download(url: String, target: File, onProgress: (Int) -> Unit) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw java.io.IOException("Empty download")
            val total = body.contentLength()
            target.parentFile?.mkdirs()
            val part = File(target.path + ".part")
            part.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
            if (!part.renameTo(target)) throw java.io.IOException("Cannot save ${target.name}")
        }
    }

    private companion object {
        val LATEST_URL: String get() = System.getProperty("swpos.update.url", "https://updates.pos-vendor.example/api/v1/app/latest")
    }
}
