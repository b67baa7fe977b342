/*
 * Drives the periodic refresh: each pass refreshes pagers before menu orders, then suspends before
 * repeating.
 */
package com.alravo.swpos.ui.screens

import kotlinx.coroutines.delay

// Polls pagers and menu orders every 8 seconds until the coroutine is cancelled.
internal suspend fun refreshOrdersLoop(viewModel: OrdersViewModel) {
    while (true) {
        viewModel.refreshPagers()
        viewModel.refreshMenuOrders()
        delay(8_000)
    }
}
