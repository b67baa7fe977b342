/*
 * Reloads the view model's menu orders once for every string the collected flow emits.
 */
package com.alravo.swpos.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class ReloadMenuOrdersCollector(
    private val viewModel: OrdersViewModel
) : FlowCollector<String> {
    override suspend fun emit(uuid: String) {
        viewModel.reloadMenuOrders()
    }
}
