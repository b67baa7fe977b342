/*
 * Draws one sale card per lazy-list index. It takes the row from items, reads from state whether
 * that sale id is being resynced, and hands SaleListCard resync and select callbacks that call
 * viewModel with the row id. Both callbacks are remembered and rebuilt only when the viewModel
 * instance or the row changes.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Item content of the sales list: one card per sale with remembered resync and select callbacks. */
class SaleItemContent(
    private val items: List<SaleListRow>,
    private val viewModel: SalesListViewModel,
    private val state: State<SalesListUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Reading state.value here means a change to the resyncing set recomposes this row with
        // the new flag.
        val resyncing = state.value.resyncingSaleIds.contains(row.id)
        val onResync = remember(viewModel, row) { { viewModel.resyncSale(row.id) } }
        val onSelect = remember(viewModel, row) { { viewModel.selectSale(row.id) } }
        // The card receives the remembered lambdas, so unchanged row data keeps the same callback
        // instances.
        SaleListCard(row, resyncing, onResync, onSelect)
    }
}
