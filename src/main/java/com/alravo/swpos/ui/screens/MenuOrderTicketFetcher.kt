/*
 * Holds the string clean and, on fetch, awaits the view model's fetchMenuOrder with it, giving a
 * nullable ticket.
 */
package com.alravo.swpos.ui.screens

internal class MenuOrderTicketFetcher(
    private val viewModel: OrdersViewModel,
    private val clean: String
) {
    suspend fun fetch(): MenuOrderTicket? = viewModel.fetchMenuOrder(clean)
}
