/*
 * Queries the sales rows again using the latest state's date range and status filter.
 */
package com.alravo.swpos.ui.screens

fun SalesListViewModel.salesListViewModelResyncSaleRows(latest: SalesListUiState) =
    querySales(latest.fromDate, latest.toDate, latest.statusFilter)
