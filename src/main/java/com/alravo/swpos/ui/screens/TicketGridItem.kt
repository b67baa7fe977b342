/*
 * Renders one ticket cell of the grid as a menu order card whose click selects that ticket.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.TicketGridItem(
    tickets: List<MenuOrderTicket>,
    index: Int,
    viewModel: OrdersViewModel
) {
    val ticket = tickets[index]
    // Keyed on both view model and ticket, so the click action is rebuilt only when either one
    // changes.
    val onClick = remember(viewModel, ticket) { MenuOrderSelectAction(viewModel, ticket) }
    MenuOrderCard(ticket, onClick)
}
