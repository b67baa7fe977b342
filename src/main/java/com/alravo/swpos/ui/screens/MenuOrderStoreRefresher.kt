/*
 * Calls MenuOrderStore.pullList with the view model's Application, suspending until it returns.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.data.MenuOrderStore

internal class MenuOrderStoreRefresher(
    private val viewModel: OrdersViewModel
) {
    suspend fun refresh() {
        MenuOrderStore.pullList(viewModel.getApplication<Application>())
    }
}
