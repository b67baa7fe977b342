/*
 * Records a drawer add or subtract entry locally through RegisterSessionStore, using the writable
 * database with the given register, employee, type, amount and optional note.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.RegisterSessionStore

fun ClosingViewModel.queueDrawerChange(
    registerId: Int,
    employeeId: Int,
    add: Boolean,
    paymentType: String,
    amount: Double,
    note: String?,
) {
    val db = dbHelper.writableDatabase
    RegisterSessionStore.addDrawerChange(
        db,
        registerId,
        employeeId,
        add,
        paymentType,
        amount,
        note,
    )
}
