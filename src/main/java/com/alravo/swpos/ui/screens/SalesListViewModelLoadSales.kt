/*
 * Runs the sales query on the IO dispatcher and publishes the rows and tax flag to the UI state.
 */
package com.alravo.swpos.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun SalesListViewModel.salesListViewModelLoadSales(token: Int, state: SalesListUiState) {
    val (rows, taxEnabled) = withContext(Dispatchers.IO) { salesListViewModelLoadSalesQuery(state) }
    // If salesQueryToken has changed, a newer load has started, so this load drops its results.
    // Without this check, a slow older query could overwrite newer rows.
    if (token != salesQueryToken) return
    _uiState.update { it.copy(sales = rows, taxEnabled = taxEnabled) }
}
