/*
 * Keeps the store's subdomain and API key in a private SharedPreferences file. A null or blank value
 * means the app is not configured yet.
 */
package com.alravo.swpos.data

import android.content.Context
import android.content.SharedPreferences

class ApiConfigStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun getSubdomain(): String? = prefs.getString(KEY_SUBDOMAIN, null)?.takeIf { it.isNotBlank() }

    fun getApiKey(): String? = prefs.getString(KEY_API_KEY, null)?.takeIf { it.isNotBlank() }

    fun saveConfig(subdomain: String, apiKey: String) {
        prefs.edit().putString(KEY_SUBDOMAIN, subdomain.trim()).putString(KEY_API_KEY, apiKey.trim()).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_FILE = "swpos_api_config"
        const val KEY_SUBDOMAIN = "subdomain"
        const val KEY_API_KEY = "api_key"
    }
}
