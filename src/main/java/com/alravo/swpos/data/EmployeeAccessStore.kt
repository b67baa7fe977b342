/*
 * Stores a per-employee flag that blocks holding sales, kept as rows in employee_access keyed by
 * employee id and permission key. setHoldDisabled writes the flag, isHoldDisabled checks one
 * employee, and holdDisabledIds lists every blocked employee.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object EmployeeAccessStore {

    const val DISABLE_HOLD_SALES = "disable_hold_sales"

    fun isHoldDisabled(db: SQLiteDatabase, employeeId: Int): Boolean {
        val sql = """
            SELECT enabled
            FROM employee_access
            WHERE employee_id = ? AND permission_key = ?
        """.trimIndent()

        // When no row exists the result is false, so an employee who was never configured may hold
        // sales.
        db.rawQuery(sql, arrayOf(employeeId.toString(), DISABLE_HOLD_SALES)).use { c ->
            return c.moveToFirst() && c.getInt(0) == 1
        }
    }

    fun setHoldDisabled(db: SQLiteDatabase, employeeId: Int, disabled: Boolean) {
        val values = ContentValues().apply {
            put("employee_id", employeeId)
            put("permission_key", DISABLE_HOLD_SALES)
            put("enabled", if (disabled) 1 else 0)
        }

        // With CONFLICT_REPLACE, a row that clashes with an existing one on a unique constraint
        // replaces it instead of failing.
        db.insertWithOnConflict(
            "employee_access",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun holdDisabledIds(db: SQLiteDatabase): Set<Int> {
        val sql = """
            SELECT employee_id
            FROM employee_access
            WHERE permission_key = ? AND enabled = 1
        """.trimIndent()

        db.rawQuery(sql, arrayOf(DISABLE_HOLD_SALES)).use { c ->
            val out = mutableSetOf<Int>()
            val idx = c.getColumnIndexOrThrow("employee_id")
            while (c.moveToNext()) out.add(c.getInt(idx))
            return out
        }
    }
}
