package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.EmployeeAccessStore

// Consulta en la base local si el vendedor tiene el hold deshabilitado.
internal fun switchSaleEmployeeDisabled(model: PosViewModel, employee: SaleEmployeeRow): Boolean =
    EmployeeAccessStore.isHoldDisabled(model.dbHelper.readableDatabase, employee.id)
