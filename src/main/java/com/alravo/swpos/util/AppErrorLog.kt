/*
 * Keeps a newest-first list of error entries, published as a StateFlow and mirrored as JSON in
 * SharedPreferences. init must run first to attach storage and reload saved entries. Before that,
 * logging still updates the flow but nothing is saved. Every change to the list, and the save that
 * follows it, happens while holding the object's monitor.
 */
package com.alravo.swpos.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * API ve uygulama hatalarının kalıcı günlüğü (en yeni kayıt başta).
 */
object AppErrorLog {
    const val SOURCE_API   = "API"
    const val SOURCE_APP   = "APP"

    private const val PREFS_FILE = "swpos_error_log"
    private const val KEY_ENTRIES = "entries"
    /**
     * Cap on stored entries. Older ones are dropped once the list would exceed it.
     */
    private const val MAX_ENTRIES = 200

    private val gson = Gson()
    private val listType: Type = object : TypeToken<List<AppErrorLogEntry>>() {}.type
    private val nextId = AtomicLong(1)
    private var prefs: SharedPreferences? = null

    private val _entries = MutableStateFlow<List<AppErrorLogEntry>>(emptyList())
    val entries: StateFlow<List<AppErrorLogEntry>> = _entries.asStateFlow()

    fun init(context: Context) {
        synchronized(this) {
            // Repeat calls return here, so saved entries are loaded only once.
            if (prefs != null) return
            prefs = context.applicationContext
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val loaded = loadLocked()
            if (loaded.isNotEmpty()) {
                // Resumes ids after the highest saved one, e.g. a saved maximum id of 41 makes the
                // next id 42.
                nextId.set((loaded.maxOf { it.id } + 1).coerceAtLeast(1))
                _entries.value = loaded
            }
        }
    }

    fun api(message: String, detail: String? = null) {
        log(SOURCE_API, message, detail)
    }

    fun app(message: String, detail: String? = null) {
        log(SOURCE_APP, message, detail)
    }

    fun log(source: String, message: String, detail: String? = null) {
        val entry = AppErrorLogEntry(
            id        = nextId.getAndIncrement(),
            createdAt = nowStamp(),
            source    = source,
            message   = message,
            detail    = detail?.takeIf { it.isNotBlank() }?.take(8000),
        )
        synchronized(this) {
            // Prepends the new entry and keeps the first 200, so the 201st entry pushes out the
            // oldest.
            val updated = (listOf(entry) + _entries.value).take(MAX_ENTRIES)
            _entries.value = updated
            persistLocked(updated)
        }
    }

    fun clear() {
        synchronized(this) {
            _entries.value = emptyList()
            persistLocked(emptyList())
        }
    }

    private fun loadLocked(): List<AppErrorLogEntry> {
        val json = prefs?.getString(KEY_ENTRIES, null) ?: return emptyList()
        return try {
            // Unreadable JSON, or JSON that parses to null, gives an empty list instead of an
            // exception.
            gson.fromJson(json, listType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun persistLocked(entries: List<AppErrorLogEntry>) {
        // Does nothing until init has set prefs. apply writes in the background.
        prefs?.edit()?.putString(KEY_ENTRIES, gson.toJson(entries))?.apply()
    }

    private fun nowStamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
