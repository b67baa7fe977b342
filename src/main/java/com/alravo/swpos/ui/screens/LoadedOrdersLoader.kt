/*
 * Wraps the view model's non-suspending queryOrders call so the orders can be loaded on demand.
 */
package com.alravo.swpos.ui.screens

internal class LoadedOrdersLoader(
    private val viewModel: OrdersViewModel
) {
    fun load(): OrdersViewModel.LoadedOrders = viewModel.queryOrders()
}
