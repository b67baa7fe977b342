/*
 * Same callback pattern for a sale row: invoking it selects that order in the view model.
 */
package com.alravo.swpos.ui.screens

internal class OrderSelectAction(
    private val viewModel: OrdersViewModel,
    private val sale: OrderSaleRow
) : () -> Unit {
    override fun invoke() {
        viewModel.selectOrder(sale)
    }
}
