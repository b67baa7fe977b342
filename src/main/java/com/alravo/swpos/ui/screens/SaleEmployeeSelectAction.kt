/*
 * Collapses the dropdown by setting the shared expanded flag to false, then passes the chosen
 * employee row to onSelect.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.MutableState

internal class SaleEmployeeSelectAction(
    private val onSelect: (SaleEmployeeRow) -> Unit,
    private val employee: SaleEmployeeRow,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onSelect(employee)
    }
}
