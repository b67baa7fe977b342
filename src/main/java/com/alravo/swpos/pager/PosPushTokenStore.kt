/*
 * Keeps the token/merchant link state in a private SharedPreferences file so it survives restarts.
 * update reads the stored TokenLink, passes it with an event to TokenRegistration.reduce, writes
 * the result back and returns it, so callers always see the persisted state. A separate
 * notifications-asked flag lives in the same file but outside TokenLink.
 */
package com.alravo.swpos.pager

import android.content.Context
import android.content.SharedPreferences

/** POS push token 持久化：状态机的 SharedPreferences 适配层。 */
class PosPushTokenStore(context: Context) {

    /**
     * Using the application context keeps this store from holding on to a caller's Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun read(): TokenLink {
        // Blank stored strings come back as null, so an empty value and a missing key read the
        // same.
        return TokenLink(
            token = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() },
            resUuid = prefs.getString(KEY_RES_UUID, null)?.takeIf { it.isNotBlank() },
            linkedResUuid = prefs.getString(KEY_LINKED_RES_UUID, null)?.takeIf { it.isNotBlank() },
            deleteResUuid = prefs.getString(KEY_DELETE_RES_UUID, null)?.takeIf { it.isNotBlank() },
            loggedOut = prefs.getBoolean(KEY_LOGGED_OUT, false),
            retryUpsert = prefs.getBoolean(KEY_RETRY_UPSERT, false),
            retryDelete = prefs.getBoolean(KEY_RETRY_DELETE, false),
        )
    }

    /** 应用一个事件并持久化，返回新状态。 */
    fun update(event: TokenEvent): TokenLink {
        val next = TokenRegistration.reduce(read(), event)
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // read() straight after this already sees the new state.
        write(next)
        return next
    }

    fun wereNotificationsAsked(): Boolean = prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)

    fun markNotificationsAsked() {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_ASKED, true).apply()
    }

    private fun write(state: TokenLink) {
        // In SharedPreferences, putString with null removes the key, so a null field is stored as
        // absent. This write never touches the notifications-asked flag.
        prefs.edit()
            .putString(KEY_TOKEN, state.token)
            .putString(KEY_RES_UUID, state.resUuid)
            .putString(KEY_LINKED_RES_UUID, state.linkedResUuid)
            .putString(KEY_DELETE_RES_UUID, state.deleteResUuid)
            .putBoolean(KEY_LOGGED_OUT, state.loggedOut)
            .putBoolean(KEY_RETRY_UPSERT, state.retryUpsert)
            .putBoolean(KEY_RETRY_DELETE, state.retryDelete)
            .apply()
    }

    /**
     * These key names are the stored layout. Renaming one makes existing installs read its default
     * value.
     */
    private companion object {
        const val PREFS_FILE = "swpos_pos_push"
        const val KEY_TOKEN = "token"
        const val KEY_RES_UUID = "res_uuid"
        const val KEY_LINKED_RES_UUID = "linked_res_uuid"
        const val KEY_DELETE_RES_UUID = "delete_res_uuid"
        const val KEY_LOGGED_OUT = "logged_out"
        const val KEY_RETRY_UPSERT = "retry_upsert"
        const val KEY_RETRY_DELETE = "retry_delete"
        const val KEY_NOTIFICATIONS_ASKED = "notifications_asked"
    }
}
