/*
 * Finds or creates the single service item row in the items table used for quick payments. ensure
 * first calls find, which matches by item number or either of two names and prefers rows other
 * than the local id. Only when nothing matches does it insert a zero-priced row under
 * LOCAL_ITEM_ID. readItem fills blank fields with defaults.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal object QuickPayItemStore {
    const val NAME = "QUICKPAY"
    const val ITEM_NUMBER = "QUICKPAY"
    const val LOCAL_ITEM_ID = 900000001
    private const val LEGACY_NAME = "Quick Pay"

    fun ensure(db: SQLiteDatabase): QuickPayItem {
        find(db)?.let { return it }
        val values = ContentValues().apply {
            put("item_id", LOCAL_ITEM_ID)
            put("name", NAME)
            put("item_number", ITEM_NUMBER)
            put("product_id", NAME)
            put("unit_price", 0.0)
            put("description", NAME)
            put("tax_included", 1)
            put("override_default_tax", 1)
            put("is_service", 1)
            put("is_barcoded", 0)
            put("quantity", 0.0)
        }
        // CONFLICT_REPLACE overwrites any existing row that clashes on a unique key instead of
        // failing the insert.
        db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return QuickPayItem(LOCAL_ITEM_ID, NAME, ITEM_NUMBER)
    }

    /**
     * Ordering puts the LOCAL_ITEM_ID row last, then the lowest id: with matches 42 and 900000001,
     * 42 is returned.
     */
    private fun find(db: SQLiteDatabase): QuickPayItem? {
        // Rows other than the locally created item are preferred.
        db.rawQuery(
            """
            SELECT item_id, name, item_number
            FROM items
            WHERE item_number = ? COLLATE NOCASE
               OR name = ? COLLATE NOCASE
               OR name = ? COLLATE NOCASE
            ORDER BY CASE WHEN item_id = ? THEN 1 ELSE 0 END, item_id
            LIMIT 1
            """.trimIndent(),
            arrayOf(
                ITEM_NUMBER,
                NAME,
                LEGACY_NAME,
                LOCAL_ITEM_ID.toString()
            )
        ).use { c: Cursor ->
            return readItem(c)
        }
    }

    private fun readItem(c: Cursor): QuickPayItem? {
        if (!c.moveToFirst()) return null
        val id = c.getInt(0)
        // A non-positive id is treated as no match, so ensure will insert the local row.
        if (id <= 0) return null
        val name = c.getString(1)?.takeIf { it.isNotBlank() } ?: NAME
        val number = c.getString(2)?.takeIf { it.isNotBlank() } ?: ITEM_NUMBER
        return QuickPayItem(id, name, number)
    }
}
