/*
 * Rebuilds the sales rows from the latest state's dates and status filter.
 */
package com.alravo.swpos.ui.screens

fun SalesListViewModel.salesListViewModelResyncSalesRows(latest: SalesListUiState) =
    querySales(latest.fromDate, latest.toDate, latest.statusFilter)
