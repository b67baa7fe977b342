/*
 * Reads and writes the startup flag in settings row 1. The value 1 means a full catalog sync has
 * completed on this device; the splash screen skips setup only then.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** The stored flag; null when the row is missing or the column is NULL. */
fun getStartupFlag(db: SQLiteDatabase): Int? =
    db.rawQuery("SELECT startup FROM settings WHERE id = ?", arrayOf("1")).use { c ->
        if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) else null
    }

/** Marks the catalog sync complete; the Settings step has written row 1 by then. */
fun setStartupComplete(db: SQLiteDatabase) {
    db.update("settings", ContentValues().apply { put("startup", 1) }, "id = ?", arrayOf("1"))
}
