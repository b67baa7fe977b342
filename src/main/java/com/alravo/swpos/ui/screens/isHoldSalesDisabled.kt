/*
 * Tells whether the current employee is barred from holding sales; with no employee it returns
 * false without opening the database.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.EmployeeAccessStore

internal suspend fun PosViewModel.isHoldSalesDisabled(currentEmployee: SaleEmployeeRow?): Boolean {
    val effectiveId = currentEmployee?.id ?: return false
    val db = dbHelper.readableDatabase
    return EmployeeAccessStore.isHoldDisabled(db, effectiveId)
}
