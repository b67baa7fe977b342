/*
 * Returns the PIN employee rows by delegating to loadPinEmployees.
 */
package com.alravo.swpos.ui.screens

internal suspend fun PosViewModel.loadPinEmployeeRows(): List<SaleEmployeeRow> {
    return loadPinEmployees()
}
