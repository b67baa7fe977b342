/*
 * Zero-argument callback that binds one ticket to the view model, so invoking it selects that menu
 * order.
 */
package com.alravo.swpos.ui.screens

internal class MenuOrderSelectAction(
    private val viewModel: OrdersViewModel,
    private val ticket: MenuOrderTicket
) : () -> Unit {
    override fun invoke() {
        viewModel.selectMenuOrder(ticket)
    }
}
