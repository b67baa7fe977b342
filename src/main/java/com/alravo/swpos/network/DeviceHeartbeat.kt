/*
 * Tells the vendor portal every 15 minutes that this device runs the app, with the store's API key
 * as the bearer token. Nothing is sent until the app is configured.
 */
package com.alravo.swpos.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.util.AppErrorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DeviceHeartbeat(
    context: Context,
    private val poster: HeartbeatPoster = OkHttpHeartbeatPoster(),
) {
    private val appContext = context.applicationContext

    fun start(scope: CoroutineScope): Job = scope.launch {
        while (isActive) {
            beat()
            delay(INTERVAL_MS)
        }
    }

    suspend fun beat(): HeartbeatPostResult? {
        val config = ApiConfigStore(appContext)
        val token = config.getApiKey() ?: return null
        val name = resolveDeviceName()
        if (name.persist) prefs().edit().putString(KEY_DEVICE_NAME, name.name).apply()
        val json = DeviceHeartbeatPayload.build(name.name, config.getSubdomain(), APP_VERSION, Build.MODEL.orEmpty(), Build.VERSION.RELEASE.orEmpty())
        val result = poster.post(token, json)
        when (result) {
            is HeartbeatPostResult.Unauthorized -> AppErrorLog.app("Heartbeat refused: unauthorized")
            is HeartbeatPostResult.Invalid -> AppErrorLog.app("Heartbeat refused", result.errors)
            else -> Unit
        }
        return result
    }

    /** The stored name wins; otherwise the system's device name or the model, saved once. */
    private fun resolveDeviceName(): ResolvedDeviceName {
        prefs().getString(KEY_DEVICE_NAME, null)?.takeIf { it.isNotBlank() }?.let { return ResolvedDeviceName(it, false) }
        val system = runCatching { Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVICE_NAME) }.getOrNull()
        return ResolvedDeviceName(system?.takeIf { it.isNotBlank() } ?: Build.MODEL.orEmpty().ifBlank { "Android" }, true)
    }

    private fun prefs() = appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    companion object {
        private const val INTERVAL_MS = 15 * 60 * 1000L
        private const val PREFS_FILE = "swpos_device"
        private const val KEY_DEVICE_NAME = "device_name"

        /** The version this build reports (heartbeat, update check). */
        const val APP_VERSION = "1.9.1"
    }
}
