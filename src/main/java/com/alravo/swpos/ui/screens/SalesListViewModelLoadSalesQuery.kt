/*
 * Repairs zeroed group sales through the writable database first, then returns the filtered sales
 * rows paired with whether tax is enabled.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.TaxCalculator

internal fun SalesListViewModel.salesListViewModelLoadSalesQuery(
    state: SalesListUiState
) = salesRepository.repairZeroedGroupSales(dbHelper.writableDatabase).run {
    querySales(state.fromDate, state.toDate, state.statusFilter) to TaxCalculator.isEnabled(dbHelper.readableDatabase)
}
