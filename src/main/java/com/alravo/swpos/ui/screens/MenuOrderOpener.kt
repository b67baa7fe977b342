/*
 * Adapts a flow of strings so that each emitted value opens that menu order through the view
 * model.
 */
package com.alravo.swpos.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class MenuOrderOpener(
    private val viewModel: OrdersViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.openMenuOrder(value)
    }
}
