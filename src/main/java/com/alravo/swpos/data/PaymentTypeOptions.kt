/*
 * Builds the list of selectable payment types and normalizes type names for comparison and API
 * use. load always puts cash first, followed by extra types stored as a JSON string array in
 * settings row 1. Any failure to read or parse that array falls back to cash alone.
 */
package com.alravo.swpos.data

import android.database.sqlite.SQLiteDatabase

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PaymentTypeOptions {
    const val CASH = "cash"
    const val CREDIT_NOTE = "Credit Note"
    const val API_CASH = "Cash"

    fun isCreditNote(type: String): Boolean {
        val t = type.trim()
        // Matches the English label case-insensitively after trimming, or one fixed alternate
        // label exactly.
        return t.equals(CREDIT_NOTE, ignoreCase = true) ||
            t == "\u062d\u0633\u0627\u0628 \u0627\u0644\u0645\u062a\u062c\u0631"
    }

    fun toApiType(type: String): String {
        val t = type.trim()
        // Example: " CASH " becomes "Cash", while any other type is returned trimmed but otherwise
        // unchanged.
        return if (t.equals(CASH, ignoreCase = true)) API_CASH else t
    }

    fun load(db: SQLiteDatabase): List<String> {
        val json = try {
            db.rawQuery("SELECT additional_payment_types FROM settings WHERE id = 1", null).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        } catch (_: Exception) {
            null
        }
        val additional = parse(json)
        // Blank entries and any stored "cash" are removed, so cash appears exactly once, at the
        // head of the list.
        return listOf(CASH) + additional.filter { it.isNotBlank() && !it.trim().equals(CASH, ignoreCase = true) }
    }

    private fun parse(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val listType = object : TypeToken<List<String>>() {}.type
            Gson().fromJson<List<String>>(raw, listType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
