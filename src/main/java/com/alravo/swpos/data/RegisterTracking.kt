/*
 * Reads the tracked payment types from settings row 1, stored as a JSON list of strings. From that
 * list it derives whether tracking is on, which entry counts as cash, and a display label for each
 * type.
 */
package com.alravo.swpos.data

import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

/** Payment types tracked for the register, read from the local settings table. */
object RegisterTracking {

    fun types(db: SQLiteDatabase): List<String> {
        val raw = try {
            db.rawQuery("SELECT track_payment_types FROM settings WHERE id = 1", null).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        } catch (_: Exception) {
            null
        }
        // A missing row, a null column, a failed query or unparseable JSON all give an empty list,
        // which turns tracking off.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val typeToken = object : TypeToken<List<String>>() {}.type
            val list: List<String> = Gson().fromJson(raw, typeToken) ?: emptyList()
            list.map { it.trim() }.filter { it.isNotBlank() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun enabled(db: SQLiteDatabase): Boolean = types(db).isNotEmpty()

    fun cashType(types: List<String>): String? =
        types.firstOrNull { it.equals("common_cash", ignoreCase = true) || it.equals("cash", ignoreCase = true) }

    fun displayName(type: String): String {
        val t = type.trim()
        if (t.equals("common_cash", ignoreCase = true) || t.equals("cash", ignoreCase = true)) {
            return "Cash"
        }
        val noPrefix = t.removePrefix("common_")
        val label = noPrefix.replace('_', ' ')
        // Example: "common_gift_card" loses its prefix and becomes "gift card", then "Gift card";
        // only the first character is capitalised.
        return label.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
    }
}
