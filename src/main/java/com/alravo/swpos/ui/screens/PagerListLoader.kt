/*
 * Refreshes the local pager list from the catalog sync, then reloads the orders.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.pager.PagerStore

internal class PagerListLoader(
    private val viewModel: OrdersViewModel
) {
    suspend fun load(): OrdersViewModel.LoadedOrders {
        // One writable database instance is shared by the listing and the replacement.
        val database = viewModel.dbHelper.writableDatabase
        val sync = viewModel.catalogSync.listPagers(database)
        PagerStore.replaceFromServer(database, sync)
        // The pagers are replaced before this query, so it reads the updated pager rows.
        return viewModel.queryOrders()
    }
}
