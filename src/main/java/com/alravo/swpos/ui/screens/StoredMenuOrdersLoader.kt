/*
 * Suspending wrapper that returns the view model's stored menu order tickets as a list.
 */
package com.alravo.swpos.ui.screens

internal class StoredMenuOrdersLoader(
    private val viewModel: OrdersViewModel
) {
    suspend fun load(): List<MenuOrderTicket> = viewModel.storedMenuOrders()
}
