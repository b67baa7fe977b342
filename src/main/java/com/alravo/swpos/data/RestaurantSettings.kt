/*
 * Reports whether restaurant mode is on, from settings row 1. A missing row, a null value, zero or
 * a query failure all read as false.
 */
package com.alravo.swpos.data

import android.database.sqlite.SQLiteDatabase

object RestaurantSettings {

    fun isRestaurant(db: SQLiteDatabase): Boolean {
        return try {
            db.rawQuery("SELECT is_restaurant FROM settings WHERE id = 1", null).use { c ->
                c.moveToFirst() && !c.isNull(0) && c.getInt(0) != 0
            }
        } catch (_: Exception) {
            false
        }
    }
}
