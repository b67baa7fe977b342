/*
 * Tells whether holding a sale is disabled for an employee through EmployeeAccessStore; a null
 * employee id returns false without opening the database.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.EmployeeAccessStore

class HoldDisabledLoader(
    private val employeeId: Int?,
    private val model: PosViewModel,
) {
    fun load(): Boolean {
        if (employeeId == null) return false
        val db = model.dbHelper.getReadableDatabase()
        return EmployeeAccessStore.isHoldDisabled(db, employeeId)
    }
}
